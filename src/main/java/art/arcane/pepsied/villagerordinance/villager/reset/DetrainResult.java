package art.arcane.pepsied.villagerordinance.villager.reset;

import java.util.Objects;

/**
 * The outcome of a detrain request and the state the villager is to be given: the detrained state
 * when APPLIED, otherwise the villager's state unchanged.
 */
public record DetrainResult(
    DetrainStatus status,
    VillagerDetrainState villagerState
) {
    /**
     * Both fields are required; only APPLIED means villagerState differs from the request.
     */
    public DetrainResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(villagerState, "villagerState");
    }
}
