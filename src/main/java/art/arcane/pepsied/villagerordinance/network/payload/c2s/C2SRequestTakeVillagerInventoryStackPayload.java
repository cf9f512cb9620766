/*
 * A client-to-server request to take the stack in one slot of the villager's inventory. Only the
 * target is null-checked. slotIndex is passed through as given, so any int, negative ones
 * included, reaches the receiver.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to take the stack in one slot of the villager's inventory.
 */
public record C2SRequestTakeVillagerInventoryStackPayload(
    VillagerTarget villager,
    int slotIndex
) implements ClientToServerPayload {
    public C2SRequestTakeVillagerInventoryStackPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_request_take_villager_inventory_stack";
    }
}
