/*
 * Bundles the trade, cycle and POI view states that the screen draws into one value, and rejects
 * null for each of them. fromSyncedState builds one by reading those three states from a synced
 * villager state.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.sync.SyncedVillagerState;

import java.util.Objects;

public record VillagerOrdinanceScreenData(
        TradeViewState tradeViewState,
        CycleViewState cycleViewState,
        PoiDebugState poiDebugState
) {
    public VillagerOrdinanceScreenData {
        Objects.requireNonNull(tradeViewState, "tradeViewState");
        Objects.requireNonNull(cycleViewState, "cycleViewState");
        Objects.requireNonNull(poiDebugState, "poiDebugState");
    }

    /**
     * A null synced state fails here under its own name, and null components are caught by the
     * compact constructor.
     */
    public static VillagerOrdinanceScreenData fromSyncedState(SyncedVillagerState syncedVillagerState) {
        Objects.requireNonNull(syncedVillagerState, "syncedVillagerState");
        return new VillagerOrdinanceScreenData(
                syncedVillagerState.tradeViewState(),
                syncedVillagerState.cycleViewState(),
                syncedVillagerState.poiDebugState()
        );
    }
}
