/*
 * A server-to-client message that wraps one PoiDebugState for the POI panel. The state carries its
 * own villager target, and a null state is rejected.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;

import java.util.Objects;

/**
 * Carries the villager's POI panel.
 */
public record S2CPoiDebugStatePayload(
    PoiDebugState poiDebugState
) implements ServerToClientPayload {
    public S2CPoiDebugStatePayload {
        Objects.requireNonNull(poiDebugState, "poiDebugState");
    }

    @Override
    public String packetId() {
        return "s2c_poi_debug_state";
    }
}
