/*
 * A server-to-client message that wraps the village trade browser's VillageTradeBrowserState, sent
 * as the reply to a browser request. A null state is rejected at construction.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;

import java.util.Objects;

/**
 * Carries the village trade browser's answer.
 */
public record S2CVillageTradeBrowserStatePayload(
    VillageTradeBrowserState state
) implements ServerToClientPayload {
    public S2CVillageTradeBrowserStatePayload {
        Objects.requireNonNull(state, "state");
    }

    @Override
    public String packetId() {
        return "s2c_village_trade_browser_state";
    }
}
