package art.arcane.pepsied.villagerordinance.offer;

import java.util.List;
import java.util.Objects;

/**
 * One trade as the client sees it. secondBuyItem is an empty snapshot when the trade has no second
 * cost; basePrice is the first cost's count before price adjustments.
 */
public record OfferSnapshot(
    OfferMeta meta,
    ItemStackSnapshot sellItem,
    ItemStackSnapshot firstBuyItem,
    ItemStackSnapshot secondBuyItem,
    List<EnchantmentSnapshot> sellItemEnchantments,
    int basePrice,
    boolean outOfStock,
    int merchantXp
) {
    public OfferSnapshot {
        Objects.requireNonNull(meta, "meta");
        Objects.requireNonNull(sellItem, "sellItem");
        Objects.requireNonNull(firstBuyItem, "firstBuyItem");
        Objects.requireNonNull(secondBuyItem, "secondBuyItem");
        sellItemEnchantments = List.copyOf(Objects.requireNonNull(sellItemEnchantments, "sellItemEnchantments"));
    }

    public boolean isLocked() {
        // Any visibility other than LOCKED counts as unlocked here.
        return this.meta.visibility() == OfferVisibility.LOCKED;
    }

    public OfferSnapshot withVisibility(OfferVisibility visibility) {
        // Only the meta's visibility changes. Every other field passes through the constructor
        // again, which re-runs its null checks and list copy.
        return new OfferSnapshot(
            this.meta.withVisibility(visibility),
            this.sellItem,
            this.firstBuyItem,
            this.secondBuyItem,
            this.sellItemEnchantments,
            this.basePrice,
            this.outOfStock,
            this.merchantXp
        );
    }
}
