package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * A request to stop a villager's auto-cycle, with the offers known at that moment. The villager
 * may be unloaded: then the profession can be unknown, the tier 0 and the offers empty.
 */
public record CycleStopRequest(
    VillagerTarget target,
    long gameTick,
    String professionId,
    int highestUnlockedTier,
    List<OfferSnapshot> previewedOffers,
    boolean lockedTradeVisibilityAllowed
) {
    /**
     * Only the target, profession and offer list must be non-null. An unloaded villager with tier
     * 0 and no offers still passes.
     */
    public CycleStopRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(professionId, "professionId");
        if (gameTick < 0) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        if (highestUnlockedTier < 0) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 0");
        }
        // Unmodifiable copy: the caller's list can change afterwards without affecting the
        // request, and null elements throw.
        previewedOffers = List.copyOf(Objects.requireNonNull(previewedOffers, "previewedOffers"));
    }

    /**
     * Same checks as the canonical constructor.
     */
    public static CycleStopRequest create(
        VillagerTarget target,
        long gameTick,
        String professionId,
        int highestUnlockedTier,
        List<OfferSnapshot> previewedOffers,
        boolean lockedTradeVisibilityAllowed
    ) {
        return new CycleStopRequest(target, gameTick, professionId, highestUnlockedTier, previewedOffers, lockedTradeVisibilityAllowed);
    }
}
