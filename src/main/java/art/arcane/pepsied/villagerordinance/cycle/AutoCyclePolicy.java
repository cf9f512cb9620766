package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * The server's auto-cycle rules: whether cycles may start, ticks between reroll bursts, the most
 * rerolls and ticks a cycle may take, and the burst size (fixed, or as many as the tick's spare
 * time allows).
 */
public record AutoCyclePolicy(
    boolean enabled,
    int tickDelay,
    int maxRerolls,
    long maxDurationTicks,
    boolean dynamicRerollsPerTick,
    int rerollsPerTick) {

    public AutoCyclePolicy {
        // Every limit is at least 1: a delay of 1 rerolls every tick, and a fixed burst of 0
        // would never reroll.
        tickDelay = Math.max(1, tickDelay);
        // Values of 0 or below become 1, so the reroll and time limits from the policy are never
        // already reached when a session starts with zero counters.
        maxRerolls = Math.max(1, maxRerolls);
        maxDurationTicks = Math.max(1L, maxDurationTicks);
        rerollsPerTick = Math.max(1, rerollsPerTick);
    }

    public static AutoCyclePolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        // Sanitizes again here, so a model that never went through the config state still yields
        // usable rules; the constructor then clamps the limits once more.
        GameplayConfigModel.AutoCycleRules autoCycle = gameplayConfig.sanitized().autoCycle();
        return new AutoCyclePolicy(
            autoCycle.autoCycleEnabled(),
            autoCycle.tickDelay(),
            autoCycle.maxRerolls(),
            autoCycle.maxDurationTicks(),
            autoCycle.dynamicRerollsPerTick(),
            autoCycle.rerollsPerTick());
    }
}
