/*
 * Carries a reroll request into ManualRerollService.attempt. That method drops the locked rows
 * from previewedOffers to count unlocked offers and compares gameTick with the villager's last
 * allowed reroll for the cooldown.
 */
package art.arcane.pepsied.villagerordinance.reroll;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A player's request to reroll a villager's offers, with the offers it has now.
 */
public record ManualRerollRequest(
    VillagerTarget target,
    UUID playerUuid,
    String professionId,
    int highestUnlockedTier,
    long gameTick,
    List<OfferSnapshot> previewedOffers,
    boolean lockedTradeVisibilityAllowed
) {
    public ManualRerollRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(professionId, "professionId");
        // Tier 0 is accepted, matching the unknown-level tier of LockedTradeCache.
        if (highestUnlockedTier < 0) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 0");
        }
        if (gameTick < 0) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        // List.copyOf rejects null rows and freezes the list, so later changes to the caller's
        // list do not reach the request.
        previewedOffers = List.copyOf(Objects.requireNonNull(previewedOffers, "previewedOffers"));
    }

    /**
     * Forwards to the constructor, so the same checks apply.
     */
    public static ManualRerollRequest create(
        VillagerTarget target,
        UUID playerUuid,
        String professionId,
        int highestUnlockedTier,
        long gameTick,
        List<OfferSnapshot> previewedOffers,
        boolean lockedTradeVisibilityAllowed
    ) {
        return new ManualRerollRequest(
            target,
            playerUuid,
            professionId,
            highestUnlockedTier,
            gameTick,
            previewedOffers,
            lockedTradeVisibilityAllowed
        );
    }
}
