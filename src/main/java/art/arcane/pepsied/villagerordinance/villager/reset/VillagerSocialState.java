package art.arcane.pepsied.villagerordinance.villager.reset;

import java.util.List;
import java.util.Objects;

/**
 * A villager's gossip as sorted "uuid:type=value" lines, with its breeding food and the ticks until
 * it may breed again. A detrain leaves all of it as it is.
 */
public record VillagerSocialState(
    List<String> gossipEntries,
    int foodLevel,
    int breedingCooldownTicks
) {
    public VillagerSocialState {
        gossipEntries = List.copyOf(Objects.requireNonNull(gossipEntries, "gossipEntries"));
        if (foodLevel < 0) {
            throw new IllegalArgumentException("foodLevel must be >= 0");
        }
        if (breedingCooldownTicks < 0) {
            throw new IllegalArgumentException("breedingCooldownTicks must be >= 0");
        }
    }
}
