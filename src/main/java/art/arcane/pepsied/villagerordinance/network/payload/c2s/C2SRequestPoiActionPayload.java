/*
 * A client-to-server request that pairs a villager target with one POI action from PoiDebugState.
 * Both components are required at construction.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks for one POI action on the villager.
 */
public record C2SRequestPoiActionPayload(
    VillagerTarget villager,
    PoiDebugState.PoiAction action
) implements ClientToServerPayload {
    public C2SRequestPoiActionPayload {
        // This is checked first, so when both components are null the exception names villager.
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(action, "action");
    }

    @Override
    public String packetId() {
        return "c2s_request_poi_action";
    }
}
