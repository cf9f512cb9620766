package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to detrain the villager, resetting its trading so its trades can be rerolled.
 */
public record C2SRequestDetrainPayload(
    VillagerTarget villager
) implements ClientToServerPayload {
    /**
     * Only the target is checked for null; whether this villager can be detrained is left to the
     * receiving side.
     */
    public C2SRequestDetrainPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_request_detrain";
    }
}
