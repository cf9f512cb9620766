package art.arcane.pepsied.villagerordinance.reroll;

import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;

import java.util.Objects;

/**
 * Whether a manual reroll may go ahead, the message shown to the player either way, and the trade
 * view at the time of the decision.
 */
public record ManualRerollResult(boolean applied, String message, TradeViewState tradeViewState) {
    public ManualRerollResult {
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(tradeViewState, "tradeViewState");
    }
}
