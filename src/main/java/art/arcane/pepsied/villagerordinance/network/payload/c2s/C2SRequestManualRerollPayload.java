/*
 * A client-to-server request for a single trade reroll on the targeted villager. Construction
 * throws NullPointerException when the target is null, and the packet carries nothing else.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks for one reroll of the villager's trades.
 */
public record C2SRequestManualRerollPayload(
    VillagerTarget villager
) implements ClientToServerPayload {
    public C2SRequestManualRerollPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        // The fixed id for this packet type.
        return "c2s_request_manual_reroll";
    }
}
