/*
 * A server-to-client answer to a locate query. It echoes the query type, id and request id of the
 * client's locate request, and adds the allowed flag and the list of matching villagers.
 */
package art.arcane.pepsied.villagerordinance.network.payload.s2c;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.List;
import java.util.Objects;

/**
 * Answers a locate query of any type, despite the name: the villagers that match, unless the query
 * was not allowed.
 */
public record S2CLocateVillagersByEnchantmentPayload(
    VillagerLocateQueryType queryType,
    String queryId,
    long requestId,
    boolean allowed,
    List<VillagerTarget> matchingVillagers
) implements ServerToClientPayload {
    public S2CLocateVillagersByEnchantmentPayload {
        Objects.requireNonNull(queryType, "queryType");
        Objects.requireNonNull(queryId, "queryId");
        // The list is copied into an unmodifiable list, so later changes to the caller's list do
        // not reach the payload. A null list, or a null element in it, throws.
        matchingVillagers = List.copyOf(
            Objects.requireNonNull(matchingVillagers, "matchingVillagers")
        );
    }

    @Override
    public String packetId() {
        return "s2c_locate_villagers_by_enchantment";
    }
}
