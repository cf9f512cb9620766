package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * What a session sees on one tick: the villager's current offers and whether its owner and the
 * villager are still there. The villager may be unloaded: then the profession can be unknown,
 * the tier 0 and the offers empty.
 */
public record CycleTickContext(
    VillagerTarget target,
    long gameTick,
    String professionId,
    int highestUnlockedTier,
    List<OfferSnapshot> previewedOffers,
    boolean lockedTradeVisibilityAllowed,
    boolean ownerOnline,
    boolean villagerLoaded,
    boolean villagerAlive,
    boolean ownerViewing
) {
    /**
     * The four presence flags are taken as given and never checked against each other, so a loaded
     * villager that is not alive is accepted. Only a negative tick or tier is rejected.
     */
    public CycleTickContext {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(professionId, "professionId");
        if (gameTick < 0) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        if (highestUnlockedTier < 0) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 0");
        }
        // Unmodifiable copy, so a session reading this context sees a fixed offer list for the
        // tick. Null elements throw.
        previewedOffers = List.copyOf(Objects.requireNonNull(previewedOffers, "previewedOffers"));
    }

    /**
     * Same checks as the canonical constructor.
     */
    public static CycleTickContext create(
        VillagerTarget target,
        long gameTick,
        String professionId,
        int highestUnlockedTier,
        List<OfferSnapshot> previewedOffers,
        boolean lockedTradeVisibilityAllowed,
        boolean ownerOnline,
        boolean villagerLoaded,
        boolean villagerAlive,
        boolean ownerViewing
    ) {
        return new CycleTickContext(
            target,
            gameTick,
            professionId,
            highestUnlockedTier,
            previewedOffers,
            lockedTradeVisibilityAllowed,
            ownerOnline,
            villagerLoaded,
            villagerAlive,
            ownerViewing
        );
    }
}
