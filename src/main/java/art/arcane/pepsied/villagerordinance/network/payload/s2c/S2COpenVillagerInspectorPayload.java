/*
 * A server-to-client message that tells the client to open the inspector on one villager. The
 * target is the only component and must be non-null.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Tells the client to open the inspector on the villager.
 */
public record S2COpenVillagerInspectorPayload(
    VillagerTarget villager
) implements ServerToClientPayload {
    public S2COpenVillagerInspectorPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "s2c_open_villager_inspector";
    }
}
