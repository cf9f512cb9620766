package art.arcane.pepsied.villagerordinance.villager.reset;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;
import java.util.UUID;

/**
 * A player's request to take a villager's profession away, with the villager as it is now.
 */
public record DetrainRequest(
    VillagerTarget target,
    UUID playerUuid,
    long gameTick,
    VillagerDetrainState villagerState
) {
    /**
     * Every field is required, and a negative gameTick is rejected rather than clamped.
     */
    public DetrainRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(playerUuid, "playerUuid");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        Objects.requireNonNull(villagerState, "villagerState");
    }
}
