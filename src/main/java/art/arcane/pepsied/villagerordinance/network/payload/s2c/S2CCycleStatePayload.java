/*
 * A server-to-client message that wraps one CycleViewState. The wrapped state names its own
 * villager, so the payload needs no separate target, and a null state is rejected.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;

import java.util.Objects;

/**
 * Carries the villager's auto-cycle view.
 */
public record S2CCycleStatePayload(
    CycleViewState cycleViewState
) implements ServerToClientPayload {
    public S2CCycleStatePayload {
        Objects.requireNonNull(cycleViewState, "cycleViewState");
    }

    @Override
    public String packetId() {
        return "s2c_cycle_state";
    }
}
