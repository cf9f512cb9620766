/*
 * A client-to-server request that stops the targeted villager's auto-cycle. It carries only the
 * villager target, which must be non-null.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Stops the villager's auto-cycle.
 */
public record C2SStopAutoCyclePayload(
    VillagerTarget villager
) implements ClientToServerPayload {
    public C2SStopAutoCyclePayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        // The fixed id for this packet type.
        return "c2s_stop_auto_cycle";
    }
}
