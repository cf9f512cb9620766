/*
 * An immutable record of the four views the client holds for one villager: trade, cycle, POI and
 * info. empty builds a placeholder for each view from one target. Each with method returns a new
 * record with one view swapped, so the client sync store can update parts independently by
 * replacing the whole record under one key. Every view stays non-null for the life of the record,
 * because the constructor checks all five components.
 */
package art.arcane.pepsied.villagerordinance.network.sync;

import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.List;
import java.util.Objects;

/**
 * Everything the client last heard from the server about one villager. Each part arrives in its
 * own packet, so the parts not yet heard hold placeholders, never null.
 */
public record SyncedVillagerState(
    VillagerTarget villager,
    TradeViewState tradeViewState,
    CycleViewState cycleViewState,
    PoiDebugState poiDebugState,
    VillagerInfoState villagerInfoState
) {
    /**
     * The status text used for every POI text field until the first POI packet arrives.
     */
    private static final String NOT_SYNCED = "Not synced yet.";

    public SyncedVillagerState {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(tradeViewState, "tradeViewState");
        Objects.requireNonNull(cycleViewState, "cycleViewState");
        Objects.requireNonNull(poiDebugState, "poiDebugState");
        Objects.requireNonNull(villagerInfoState, "villagerInfoState");
    }

    /**
     * No offers, an idle cycle, an empty POI panel and no info.
     */
    public static SyncedVillagerState empty(VillagerTarget target) {
        // Checked up front because the target is passed into all four placeholders.
        Objects.requireNonNull(target, "target");
        // Trace of the placeholders: the trade view has no offers and zeros, and the cycle view is
        // inactive with zero rerolls and ticks. The cycle status is IDLE, the stop state is null
        // because no stop has been recorded, and nearest-match progress is empty(false). POI shows
        // NOT_SYNCED in its four text fields, and info uses VillagerInfoState.empty.
        return new SyncedVillagerState(
            target,
            new TradeViewState(target, List.of(), 0, false, false),
            new CycleViewState(
                target,
                false,
                0,
                0L,
                0,
                false,
                0,
                0,
                0L,
                CycleViewState.CycleStatus.IDLE,
                false,
                null,
                CycleViewState.NearestMatchProgress.empty(false)
            ),
            new PoiDebugState(target, false, false, NOT_SYNCED, NOT_SYNCED, NOT_SYNCED, NOT_SYNCED, List.of()),
            VillagerInfoState.empty(target)
        );
    }

    /**
     * Each with method copies the other three views by reference and swaps in one. The constructor
     * still rejects a null replacement.
     */
    public SyncedVillagerState withTradeViewState(TradeViewState state) {
        return new SyncedVillagerState(this.villager, state, this.cycleViewState, this.poiDebugState, this.villagerInfoState);
    }

    public SyncedVillagerState withCycleViewState(CycleViewState state) {
        return new SyncedVillagerState(this.villager, this.tradeViewState, state, this.poiDebugState, this.villagerInfoState);
    }

    public SyncedVillagerState withPoiDebugState(PoiDebugState state) {
        return new SyncedVillagerState(this.villager, this.tradeViewState, this.cycleViewState, state, this.villagerInfoState);
    }

    public SyncedVillagerState withVillagerInfoState(VillagerInfoState state) {
        return new SyncedVillagerState(this.villager, this.tradeViewState, this.cycleViewState, this.poiDebugState, state);
    }
}
