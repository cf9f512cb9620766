package art.arcane.pepsied.villagerordinance.trade.infinite;

import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.Objects;
import java.util.UUID;

/**
 * Decides what a traded row becomes under the infinite trades policy. It only answers with the
 * row state; writing it onto the villager is left to the caller.
 */
public final class InfiniteTradesService {
    /**
     * An enabled policy restores the row to zero uses and in stock; a row already in that state,
     * or a disabled policy, comes back unchanged. Applying it twice to the same trade therefore
     * changes the row only once.
     */
    public InfiniteTradeResult applySuccessfulTrade(SuccessfulTradeRequest request, InfiniteTradesPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        TradeOfferRuntimeState offerState = request.offerState();
        if (!policy.enabled()) {
            return InfiniteTradeResult.unchanged(offerState);
        }

        // restoreUsable keeps index, maxUses and demand, so the result differs only when uses were
        // above zero or the row was flagged out of stock.
        TradeOfferRuntimeState restored = offerState.restoreUsable();
        return new InfiniteTradeResult(!restored.equals(offerState), restored);
    }

    /**
     * The decision reads nothing but the request, so no villager has anything kept here to drop;
     * the runtime resets every trade service alike on a profession change or detrain.
     */
    public void resetVillager(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
    }

    /**
     * Nothing is kept per villager, so there is nothing to clear.
     */
    public void clear() {
    }
}
