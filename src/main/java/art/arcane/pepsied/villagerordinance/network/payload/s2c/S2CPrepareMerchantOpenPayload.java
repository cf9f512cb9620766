package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Announces the merchant menu about to open for the villager, and whether it may stay open out of
 * reach.
 */
public record S2CPrepareMerchantOpenPayload(
    VillagerTarget villager,
    int containerId,
    boolean remoteValidityBypass
) implements ServerToClientPayload {
    /**
     * The bypass is tied to containerId: the client grants it only for this villager and this
     * exact container.
     */
    public S2CPrepareMerchantOpenPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "s2c_prepare_merchant_open";
    }
}
