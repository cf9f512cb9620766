package art.arcane.pepsied.villagerordinance.cycle;

/**
 * What a start, tick or stop did to a villager's auto-cycle.
 */
public enum CycleResultStatus {
    /** A session began. */
    STARTED,
    /** The session goes on. */
    RUNNING,
    /** The session ended, or a start ended at once; the view carries the stop. */
    STOPPED,
    /** A start the policy refused. */
    REJECTED,
    /** No session was running for the villager. */
    INACTIVE
}
