package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;

import java.util.Objects;

/**
 * Asks which villagers within radius match a locate query of any type, despite the name.
 */
public record C2SLocateVillagersByEnchantmentPayload(
    VillagerLocateQueryType queryType,
    String queryId,
    int radius,
    long requestId
) implements ClientToServerPayload {
    /**
     * What queryId means depends on queryType, such as an enchantment or profession id. radius is
     * not range-checked, and requestId comes back in the answer.
     */
    public C2SLocateVillagersByEnchantmentPayload {
        Objects.requireNonNull(queryType, "queryType");
        Objects.requireNonNull(queryId, "queryId");
    }

    @Override
    public String packetId() {
        return "c2s_locate_villagers_by_enchantment";
    }
}
