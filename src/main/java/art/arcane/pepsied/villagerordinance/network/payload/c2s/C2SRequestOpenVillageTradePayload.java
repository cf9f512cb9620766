package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to open a trade with a villager picked in the village trade browser.
 */
public record C2SRequestOpenVillageTradePayload(
    VillagerTarget villager,
    int radius
) implements ClientToServerPayload {
    /**
     * radius is sent as given, with no range check, like the browser request's radius.
     */
    public C2SRequestOpenVillageTradePayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_request_open_village_trade";
    }
}
