package art.arcane.pepsied.villagerordinance.offer.cache;

import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * One villager's trade preview: every row it has or will get, in row order, each marked visible
 * (unlocked) or locked. Tier 0 stands for a villager whose level is unknown.
 */
public record LockedTradeCache(
    UUID villagerUuid,
    String professionId,
    int highestUnlockedTier,
    List<OfferSnapshot> previewedOffers
) {
    public LockedTradeCache {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(professionId, "professionId");
        // Tier 0 is accepted and means an unknown level; only negative tiers are refused.
        if (highestUnlockedTier < 0) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 0");
        }
        // Callers hand rows in any order; they are kept by row index so visibleOffers() lists
        // the rows as the villager shows them.
        List<OfferSnapshot> sortedOffers = new ArrayList<>(Objects.requireNonNull(previewedOffers, "previewedOffers"));
        // List.sort is stable, so rows that share a row index keep the order they were handed in.
        sortedOffers.sort(Comparator.comparingInt(offer -> offer.meta().absoluteRowIndex()));
        // The copy is unmodifiable and refuses null rows.
        previewedOffers = List.copyOf(sortedOffers);
    }

    public static LockedTradeCache create(
        UUID villagerUuid,
        String professionId,
        int highestUnlockedTier,
        List<OfferSnapshot> previewedOffers
    ) {
        return new LockedTradeCache(villagerUuid, professionId, highestUnlockedTier, previewedOffers);
    }

    public List<OfferSnapshot> visibleOffers() {
        // Filtered from the sorted rows, so the result stays in row index order.
        return this.previewedOffers.stream().filter(offer -> !offer.isLocked()).toList();
    }

    public List<OfferSnapshot> lockedOffers() {
        return this.previewedOffers.stream().filter(OfferSnapshot::isLocked).toList();
    }

    /**
     * The deepest tier the preview reaches, or 0 when it holds no rows.
     */
    public int maxPreviewedTier() {
        return this.previewedOffers.stream().mapToInt(offer -> offer.meta().tier()).max().orElse(0);
    }

    /**
     * The cache after the villager reached the given tier: every row up to that tier becomes
     * visible. A lower tier than the one already unlocked changes nothing.
     */
    public LockedTradeCache unlockToTier(int tier) {
        if (tier < 0) {
            throw new IllegalArgumentException("tier must be >= 0");
        }
        // Math.max keeps the tier from dropping: a cache at tier 3 asked for tier 1 keeps tier 3.
        int unlockedTier = Math.max(this.highestUnlockedTier, tier);
        // Only locked rows at or below the new tier change. Example: unlocking to 2 makes locked
        // tier-1 and tier-2 rows visible and leaves tier-3 rows locked.
        List<OfferSnapshot> unlockedOffers = this.previewedOffers.stream()
            .map(offer -> offer.isLocked() && offer.meta().tier() <= unlockedTier
                ? offer.withVisibility(OfferVisibility.VISIBLE)
                : offer)
            .toList();
        // Going through the constructor sorts and copies the new rows again.
        return new LockedTradeCache(this.villagerUuid, this.professionId, unlockedTier, unlockedOffers);
    }
}
