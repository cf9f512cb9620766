/*
 * Immutable start request for an auto-cycle. The compact constructor rejects null references,
 * non-positive cycle limits and negative tick or tier values, then freezes the offer list. The
 * static create factory passes its arguments straight to that constructor, so requests built
 * either way get the same checks.
 */
package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A player's request to start auto-cycling a villager, with the villager's offers at that moment.
 * The settings are the client's wishes; the policy caps them.
 */
public record CycleStartRequest(
    VillagerTarget target,
    UUID playerUuid,
    ConditionTreePayload conditionTree,
    CycleSettings cycleSettings,
    boolean resumeFromLastStop,
    long gameTick,
    String professionId,
    int highestUnlockedTier,
    List<OfferSnapshot> previewedOffers,
    boolean lockedTradeVisibilityAllowed
) {
    public CycleStartRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(cycleSettings, "cycleSettings");
        Objects.requireNonNull(professionId, "professionId");
        // This runs after cycleSettings has been null-checked, because it reads its accessors.
        // Each of the three limits must be at least 1. For example, settings of tickDelay 0,
        // maxRerolls 5 and maxDurationTicks 100 throw here even though the other two values are
        // valid.
        if (cycleSettings.tickDelay() < 1 || cycleSettings.maxRerolls() < 1 || cycleSettings.maxDurationTicks() < 1) {
            throw new IllegalArgumentException("cycle settings must be positive");
        }
        if (gameTick < 0) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        // Zero is allowed here; only a negative tier is rejected.
        if (highestUnlockedTier < 0) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 0");
        }
        // List.copyOf returns an unmodifiable copy, so later changes to the caller's list do not
        // show through. It also throws on null elements, not only on a null list.
        previewedOffers = List.copyOf(Objects.requireNonNull(previewedOffers, "previewedOffers"));
    }

    public static CycleStartRequest create(
        VillagerTarget target,
        UUID playerUuid,
        ConditionTreePayload conditionTree,
        CycleSettings cycleSettings,
        boolean resumeFromLastStop,
        long gameTick,
        String professionId,
        int highestUnlockedTier,
        List<OfferSnapshot> previewedOffers,
        boolean lockedTradeVisibilityAllowed
    ) {
        // The arguments keep the canonical constructor's order, so every validation in the compact
        // constructor also applies to requests made here.
        return new CycleStartRequest(
            target,
            playerUuid,
            conditionTree,
            cycleSettings,
            resumeFromLastStop,
            gameTick,
            professionId,
            highestUnlockedTier,
            previewedOffers,
            lockedTradeVisibilityAllowed
        );
    }
}
