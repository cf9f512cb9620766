/*
 * A client-to-server request that names one villager by its target. The compact constructor
 * rejects a null target, so every payload built from this record carries one.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to empty the villager's inventory.
 */
public record C2SRequestEmptyVillagerInventoryPayload(
    VillagerTarget villager
) implements ClientToServerPayload {
    public C2SRequestEmptyVillagerInventoryPayload {
        // Throws NullPointerException with the component name as its message.
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_request_empty_villager_inventory";
    }
}
