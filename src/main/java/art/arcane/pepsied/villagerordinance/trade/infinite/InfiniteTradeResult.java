package art.arcane.pepsied.villagerordinance.trade.infinite;

import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.Objects;

/**
 * The row state to write back after a trade; offerStateChanged is false when the row is to be
 * left as it is.
 */
public record InfiniteTradeResult(
    boolean offerStateChanged,
    TradeOfferRuntimeState offerState
) {
    public InfiniteTradeResult {
        Objects.requireNonNull(offerState, "offerState");
    }

    /**
     * For a disabled policy or a row already restored; offerStateChanged is false, so the caller
     * writes nothing back.
     */
    public static InfiniteTradeResult unchanged(TradeOfferRuntimeState offerState) {
        return new InfiniteTradeResult(false, offerState);
    }
}
