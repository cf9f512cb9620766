package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;

import java.util.Objects;

/**
 * The answer to a start, tick or stop: the cycle view and trade view to show, whether a new stop
 * was recorded, and whether the villager's offers should be rerolled now.
 */
public record CycleResult(
    CycleResultStatus status,
    CycleViewState cycleViewState,
    TradeViewState tradeViewState,
    boolean stopStateChanged,
    boolean rerollRequested
) {
    public CycleResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(cycleViewState, "cycleViewState");
        Objects.requireNonNull(tradeViewState, "tradeViewState");
        // Only STOPPED requires a stop state; REJECTED results also carry one, and INACTIVE
        // results may carry an earlier stop from the last known view.
        if (status == CycleResultStatus.STOPPED && cycleViewState.lastStop() == null) {
            throw new IllegalArgumentException("a stopped result needs a stop state");
        }
    }
}
