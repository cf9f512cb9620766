package art.arcane.pepsied.villagerordinance.trade.infinite;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.Objects;
import java.util.UUID;

/**
 * One trade a villager has just completed: who traded, under which profession, and the traded
 * row's counters as they stand after the trade.
 */
public record SuccessfulTradeRequest(
    VillagerTarget target,
    UUID actingPlayerUuid,
    String professionId,
    TradeOfferRuntimeState offerState,
    long gameTick
) {
    /**
     * Every field is required and a negative gameTick is rejected rather than clamped, so a bad
     * caller fails here instead of in the decision.
     */
    public SuccessfulTradeRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(actingPlayerUuid, "actingPlayerUuid");
        Objects.requireNonNull(professionId, "professionId");
        Objects.requireNonNull(offerState, "offerState");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
    }
}
