/*
 * A client-to-server request to pick up the targeted villager as an item. The compact constructor
 * requires a non-null target, and the payload carries nothing besides that target.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to pick the villager up as an item.
 */
public record C2SRequestPickupVillagerPayload(
    VillagerTarget villager
) implements ClientToServerPayload {
    public C2SRequestPickupVillagerPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_request_pickup_villager";
    }
}
