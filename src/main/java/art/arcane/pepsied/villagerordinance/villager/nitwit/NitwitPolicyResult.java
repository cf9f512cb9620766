package art.arcane.pepsied.villagerordinance.villager.nitwit;

import java.util.Objects;

/**
 * The policy's answer for one villager: converted is true when the caller must give the villager
 * villagerState, which is then unemployed; otherwise villagerState is the villager unchanged.
 */
public record NitwitPolicyResult(
    Status status,
    boolean converted,
    VillagerNitwitState villagerState
) {
    public NitwitPolicyResult {
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(villagerState, "villagerState");
        // converted repeats the status: false exactly for UNCHANGED, so the two can never
        // disagree.
        if (converted != (status != Status.UNCHANGED)) {
            throw new IllegalArgumentException("converted must match status " + status);
        }
    }

    public enum Status {
        UNCHANGED,
        CONVERTED_EXISTING,
        PREVENTED_NEW
    }
}
