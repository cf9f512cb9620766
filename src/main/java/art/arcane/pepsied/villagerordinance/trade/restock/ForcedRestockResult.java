/*
 * Pairs a forced-restock verdict with a flag that is true exactly when the status is APPLIED; the
 * constructor rejects any mismatch.
 */
package art.arcane.pepsied.villagerordinance.trade.restock;

import java.util.Objects;

/**
 * Whether the caller should run the villager's restock now, and why.
 */
public record ForcedRestockResult(boolean overrideApplied, Status status) {
    public ForcedRestockResult {
        Objects.requireNonNull(status, "status");
        if (overrideApplied != (status == Status.APPLIED)) {
            throw new IllegalArgumentException("overrideApplied must match status " + status);
        }
    }

    public static ForcedRestockResult of(Status status) {
        return new ForcedRestockResult(status == Status.APPLIED, status);
    }

    /**
     * The refusals are listed in the order the service checks them, and the first one that holds
     * is reported.
     */
    public enum Status {
        APPLIED,
        DISABLED,
        NOTHING_EXHAUSTED,
        NO_MATCHING_WORKSTATION,
        VANILLA_WILL_RESTOCK,
        COOLDOWN,
        DAILY_LIMIT_REACHED
    }
}
