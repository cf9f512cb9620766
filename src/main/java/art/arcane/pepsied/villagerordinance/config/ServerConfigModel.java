/*
 * Holds everything in the server file: the gameplay rule tree plus flat fields for the village
 * trade browser, long-range trading, periodic rerolls, zombie sieges and iron golems. defaults()
 * and sanitized() follow GameplayConfigModel, handing the gameplay tree to its own methods and
 * bounding the flat numbers with its shared clamp helpers.
 */
package art.arcane.pepsied.villagerordinance.config;

import static art.arcane.pepsied.villagerordinance.config.GameplayConfigModel.clamp;

import java.util.Objects;

/**
 * Everything the server file holds: the gameplay rules plus the trade browser, long-range
 * trading, periodic reroll, zombie siege and iron golem settings.
 */
public record ServerConfigModel(
        GameplayConfigModel gameplay,
        boolean tradeBrowserDisabled,
        int tradeBrowserMaxRangeBlocks,
        boolean longRangeTradingDisabled,
        boolean longRangeTradingPathfindEnabled,
        boolean longRangeTradingStuckFallbackEnabled,
        boolean periodicRerollsEnabled,
        int periodicRerollIntervalTicks,
        boolean allowPeriodicRerollsAfterTrading,
        boolean zombieSiegesEnabled,
        int zombieSiegeNightChancePercent,
        boolean ironGolemSpawnsDisabled,
        int ironGolemSpawnCooldownTicks,
        double ironGolemSpawnDetectionRangeBlocks,
        boolean ironGolemRequireRecentSleep,
        int ironGolemGossipSpawnAttemptIntervalTicks,
        int ironGolemPanicSpawnAttemptIntervalTicks,
        int ironGolemGossipRequiredVillagers,
        int ironGolemPanicRequiredVillagers
) {
    /**
     * Only gameplay is a reference; every other component is a primitive.
     */
    public ServerConfigModel {
        Objects.requireNonNull(gameplay, "gameplay");
    }

    public static ServerConfigModel defaults() {
        // Arguments are positional in component order. The zeros for the periodic reroll interval
        // and both golem attempt intervals survive sanitizing, which floors those values at 0.
        return new ServerConfigModel(
                GameplayConfigModel.defaults(),
                false,
                128,
                false,
                true,
                true,
                false,
                0,
                false,
                true,
                10,
                false,
                600,
                10.0D,
                true,
                0,
                0,
                5,
                3
        );
    }

    public ServerConfigModel sanitized() {
        // Bounds: the browse range is clamped to 8..256 (500 becomes 256, 4 becomes 8), the siege
        // chance to 0..100 and the golem detection range to 0..64. Intervals and the cooldown are
        // floored at 0, while the two required villager counts are floored at 1.
        return new ServerConfigModel(
                gameplay.sanitized(),
                tradeBrowserDisabled,
                clamp(tradeBrowserMaxRangeBlocks, 8, 256),
                longRangeTradingDisabled,
                longRangeTradingPathfindEnabled,
                longRangeTradingStuckFallbackEnabled,
                periodicRerollsEnabled,
                Math.max(0, periodicRerollIntervalTicks),
                allowPeriodicRerollsAfterTrading,
                zombieSiegesEnabled,
                clamp(zombieSiegeNightChancePercent, 0, 100),
                ironGolemSpawnsDisabled,
                Math.max(0, ironGolemSpawnCooldownTicks),
                clamp(ironGolemSpawnDetectionRangeBlocks, 0.0D, 64.0D),
                ironGolemRequireRecentSleep,
                Math.max(0, ironGolemGossipSpawnAttemptIntervalTicks),
                Math.max(0, ironGolemPanicSpawnAttemptIntervalTicks),
                Math.max(1, ironGolemGossipRequiredVillagers),
                Math.max(1, ironGolemPanicRequiredVillagers)
        );
    }

    /**
     * Inverse of the stored disabled flag.
     */
    public boolean ironGolemSpawnsEnabled() {
        return !ironGolemSpawnsDisabled;
    }
}
