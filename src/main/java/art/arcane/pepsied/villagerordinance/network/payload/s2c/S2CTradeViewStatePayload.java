/*
 * A server-to-client message that wraps one TradeViewState. The state names its own villager,
 * which the client sync store uses as the key for its entry, and a null state is rejected.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;

import java.util.Objects;

/**
 * Carries the villager's trade view.
 */
public record S2CTradeViewStatePayload(
    TradeViewState tradeViewState
) implements ServerToClientPayload {
    public S2CTradeViewStatePayload {
        Objects.requireNonNull(tradeViewState, "tradeViewState");
    }

    @Override
    public String packetId() {
        return "s2c_trade_view_state";
    }
}
