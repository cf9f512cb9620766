/*
 * A server-to-client message that gives only the stop state of a villager's auto-cycle, together
 * with a separate target. This pair matches the arguments of
 * VillagerOrdinanceClientSyncState.applyStopState, which merges the stop into the stored cycle
 * view.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Tells the client why the villager's auto-cycle stopped.
 */
public record S2CStopReasonPayload(
    VillagerTarget villager,
    CycleViewState.CycleStopState stopState
) implements ServerToClientPayload {
    public S2CStopReasonPayload {
        Objects.requireNonNull(villager, "villager");
        // The stop state is required, so this message cannot be used to clear a recorded stop.
        Objects.requireNonNull(stopState, "stopState");
    }

    @Override
    public String packetId() {
        return "s2c_stop_reason";
    }
}
