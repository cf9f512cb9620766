/*
 * Holds the gameplay rules as a tree of immutable records. Villager, trade and auto-cycle rules
 * sit at the top, and zombie cure, zombie spawn and wandering trader visit rules are nested inside
 * the villager rules. defaults() builds the starting tree; sanitized() rebuilds it, with each
 * record bounding its own numbers and handing nested records to their own sanitized(). The config
 * file reader compares a loaded model with its sanitized copy and rewrites the file when the two
 * differ, so sanitizing an in-range model must return an equal one. The two clamp helpers are
 * package-private and are also used by ServerConfigModel.
 */
package art.arcane.pepsied.villagerordinance.config;

import java.util.Objects;

/**
 * Gameplay rules, kept in the server config file. World rules default to the game's own numbers,
 * and the features the mod's screens offer default on.
 */
public record GameplayConfigModel(VillagerRules villagers, TradeRules trades, AutoCycleRules autoCycle) {
    /**
     * Null nested records are rejected here so sanitized() can call into each one without null
     * checks.
     */
    public GameplayConfigModel {
        Objects.requireNonNull(villagers, "villagers");
        Objects.requireNonNull(trades, "trades");
        Objects.requireNonNull(autoCycle, "autoCycle");
    }

    public static GameplayConfigModel defaults() {
        // Arguments are positional in record component order; for example, 24000, 25, 25, 75 are
        // the visit delay, base chance, step and maximum chance. Every number here already lies
        // inside its sanitized range (3600 ≤ 6000 for cures, 25 ≤ 75 ≤ 100 for visits, every limit
        // at least 1), so sanitizing the defaults yields an equal model.
        return new GameplayConfigModel(
                new VillagerRules(
                        false,
                        ShiftClickVillagerActionMode.PICK_UP_VILLAGER,
                        true,
                        true,
                        true,
                        false,
                        false,
                        false,
                        new ZombieSpawnRules(false, 0.05D),
                        new WanderingTraderVisitRules(24000, 25, 25, 75),
                        10,
                        true,
                        true,
                        false,
                        false,
                        false,
                        false,
                        200,
                        1.0D,
                        new ZombieCureRules(false, false, 3600, 6000, false, 5, false)
                ),
                new TradeRules(true, false, false, false, RestockDemandResetMode.RESET_TO_ZERO, true, 0,
                        false, false, false, 2400, 2),
                new AutoCycleRules(true, false, false, false, true, 20, 512, 6000L, false, 1)
        );
    }

    // Idempotent: a sanitized model sanitizes to itself.
    public GameplayConfigModel sanitized() {
        // Trade rules are carried over as given, since TradeRules has no sanitizer of its own.
        return new GameplayConfigModel(villagers.sanitized(), trades, autoCycle.sanitized());
    }

    /**
     * Its own numeric components are the one-in-X roll and the two regeneration values, and
     * sanitized() bounds each of them.
     */
    public record VillagerRules(
            boolean followPlayersHoldingEmeralds,
            ShiftClickVillagerActionMode shiftClickVillagerActionMode,
            boolean villagerPickupEnabled,
            boolean emptyInventoryButtonEnabled,
            boolean tradeLocateRequestsEnabled,
            boolean immuneToBerryBushes,
            boolean forceVillagerInfectionWhenDifficultyBlocksConversion,
            boolean exhaustedWanderingTradersSettle,
            ZombieSpawnRules zombieSpawns,
            WanderingTraderVisitRules wanderingTraderVisits,
            int wanderingTraderSpawnOneInXChance,
            boolean detrainEnabled,
            boolean poiActionsEnabled,
            boolean convertExistingNitwitsToUnemployed,
            boolean preventNewNitwits,
            boolean villagerLeadsEnabled,
            boolean healthRegenerationEnabled,
            int healthRegenerationAverageTicks,
            double healthRegenerationAmount,
            ZombieCureRules zombieCures
    ) {
        /**
         * Only the reference components need checks: the enum and the three nested records.
         */
        public VillagerRules {
            Objects.requireNonNull(shiftClickVillagerActionMode, "shiftClickVillagerActionMode");
            Objects.requireNonNull(zombieSpawns, "zombieSpawns");
            Objects.requireNonNull(wanderingTraderVisits, "wanderingTraderVisits");
            Objects.requireNonNull(zombieCures, "zombieCures");
        }

        /**
         * Keeps every switch and floors the numbers. The one-in-X roll and the regeneration
         * interval go to at least 1 (0 becomes 1), and the regeneration amount goes to at least 0
         * (-2.5 becomes 0.0).
         */
        public VillagerRules sanitized() {
            return new VillagerRules(
                    followPlayersHoldingEmeralds,
                    shiftClickVillagerActionMode,
                    villagerPickupEnabled,
                    emptyInventoryButtonEnabled,
                    tradeLocateRequestsEnabled,
                    immuneToBerryBushes,
                    forceVillagerInfectionWhenDifficultyBlocksConversion,
                    exhaustedWanderingTradersSettle,
                    zombieSpawns.sanitized(),
                    wanderingTraderVisits.sanitized(),
                    Math.max(1, wanderingTraderSpawnOneInXChance),
                    detrainEnabled,
                    poiActionsEnabled,
                    convertExistingNitwitsToUnemployed,
                    preventNewNitwits,
                    villagerLeadsEnabled,
                    healthRegenerationEnabled,
                    Math.max(1, healthRegenerationAverageTicks),
                    Math.max(0.0D, healthRegenerationAmount),
                    zombieCures.sanitized()
            );
        }
    }

    /**
     * Curing a zombie villager: the cure time range in ticks (the game takes 3600 to 6000), and how
     * many cures' worth of discount a player can stack.
     */
    public record ZombieCureRules(
            boolean allowCuringWithoutWeakness,
            boolean instantCure,
            int minimumCureTicks,
            int maximumCureTicks,
            boolean stackableDiscountsEnabled,
            int maximumDiscountStacks,
            boolean preserveZombieVillagerBiomeTypeOnCure
    ) {
        /**
         * Floors the minimum first and clamps the maximum against that floored value, so the range
         * stays ordered. Minimum 0 and maximum -5 give 1 and 1; minimum 7000 and maximum 6000 give
         * 7000 and 7000.
         */
        public ZombieCureRules sanitized() {
            int minimum = Math.max(1, minimumCureTicks);
            return new ZombieCureRules(
                    allowCuringWithoutWeakness,
                    instantCure,
                    minimum,
                    Math.max(minimum, maximumCureTicks),
                    stackableDiscountsEnabled,
                    Math.max(1, maximumDiscountStacks),
                    preserveZombieVillagerBiomeTypeOnCure
            );
        }
    }

    // The chance is the share of zombie spawns that come as zombie villagers, from 0 to 1.
    public record ZombieSpawnRules(boolean allowZombieVillagerSpawnerSpawns, double zombieVillagerSpawnChance) {
        /**
         * Clamps the chance into 0..1: 1.5 becomes 1.0 and -0.1 becomes 0.0.
         */
        public ZombieSpawnRules sanitized() {
            return new ZombieSpawnRules(allowZombieVillagerSpawnerSpawns, clamp(zombieVillagerSpawnChance, 0.0D, 1.0D));
        }
    }

    /**
     * Ticks between visit attempts, and the spawn chance that starts at the base, rises by the step
     * after each missed visit and stops at the maximum, all in percent.
     */
    public record WanderingTraderVisitRules(
            int visitDelayTicks,
            int baseSpawnChancePercent,
            int spawnChanceStepPercent,
            int maximumSpawnChancePercent
    ) {
        /**
         * The base is clamped first so that the maximum can be clamped from that base up to 100,
         * which keeps the maximum at or above the base. Base 40 and maximum 30 give 40 and 40;
         * base 150 becomes 100 and forces the maximum to 100.
         */
        public WanderingTraderVisitRules sanitized() {
            int base = clamp(baseSpawnChancePercent, 0, 100);
            return new WanderingTraderVisitRules(
                    Math.max(1, visitDelayTicks),
                    base,
                    clamp(spawnChanceStepPercent, 0, 100),
                    clamp(maximumSpawnChancePercent, base, 100)
            );
        }
    }

    /**
     * Unlike its sibling records it has no sanitized(), so its integers reach the model as they
     * were parsed.
     */
    public record TradeRules(
            boolean lockedTradeVisibilityAllowed,
            boolean allowRerollsAfterTrading,
            boolean seamlessInstantLevelUpsEnabled,
            boolean resetDemandOnRestock,
            RestockDemandResetMode restockDemandResetMode,
            boolean manualRerollsEnabled,
            int manualRerollCooldownTicks,
            boolean infiniteTradesEnabled,
            boolean forcedRestocksEnabled,
            boolean forcedRestocksRequireMatchingWorkstation,
            int forcedRestockIntervalTicks,
            int forcedRestocksPerDay
    ) {
        /**
         * The reset mode is the only reference component.
         */
        public TradeRules {
            Objects.requireNonNull(restockDemandResetMode, "restockDemandResetMode");
        }
    }

    /**
     * dynamicRerollsPerTick chooses between the tick's spare time and the fixed rerollsPerTick
     * count, as the schema's tooltips describe.
     */
    public record AutoCycleRules(
            boolean nearestMatchRollbacksEnabled,
            boolean updateNearestMatchTradesWhileCycling,
            boolean syncTradeViewOnlyOnStop,
            boolean autoRollbackToNearestMatchOnStop,
            boolean autoCycleEnabled,
            int tickDelay,
            int maxRerolls,
            long maxDurationTicks,
            boolean dynamicRerollsPerTick,
            int rerollsPerTick
    ) {
        // Each limit is at least 1; a fixed burst of 0 rerolls would never reroll.
        public AutoCycleRules sanitized() {
            // maxDurationTicks is a long, hence the 1L floor.
            return new AutoCycleRules(
                    nearestMatchRollbacksEnabled,
                    updateNearestMatchTradesWhileCycling,
                    syncTradeViewOnlyOnStop,
                    autoRollbackToNearestMatchOnStop,
                    autoCycleEnabled,
                    Math.max(1, tickDelay),
                    Math.max(1, maxRerolls),
                    Math.max(1L, maxDurationTicks),
                    dynamicRerollsPerTick,
                    Math.max(1, rerollsPerTick)
            );
        }
    }

    /**
     * Applies the upper bound before the lower, so the minimum wins when it exceeds the maximum:
     * clamp(5, 10, 8) takes min(8, 5) = 5, then max(10, 5) = 10. Callers here pass min ≤ max.
     */
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Same order of bounds for doubles, used for the zombie villager spawn chance and the golem
     * detection range.
     */
    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
