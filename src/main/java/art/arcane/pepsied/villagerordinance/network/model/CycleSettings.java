package art.arcane.pepsied.villagerordinance.network.model;

/**
 * The limits a client asks for when it starts an auto-cycle: ticks between rerolls, the most
 * rerolls, and the longest run in ticks. The server's policy has the last word on each.
 */
public record CycleSettings(
    int tickDelay,
    int maxRerolls,
    long maxDurationTicks
) {
}
