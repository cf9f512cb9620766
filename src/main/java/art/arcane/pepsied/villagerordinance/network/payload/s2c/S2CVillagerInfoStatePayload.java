/*
 * A server-to-client message that wraps one VillagerInfoState for the info panel. The state's own
 * villager target picks which client entry is updated, and a null state is rejected.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;

import java.util.Objects;

/**
 * Carries the villager's info panel.
 */
public record S2CVillagerInfoStatePayload(
    VillagerInfoState villagerInfoState
) implements ServerToClientPayload {
    public S2CVillagerInfoStatePayload {
        Objects.requireNonNull(villagerInfoState, "villagerInfoState");
    }

    @Override
    public String packetId() {
        return "s2c_villager_info_state";
    }
}
