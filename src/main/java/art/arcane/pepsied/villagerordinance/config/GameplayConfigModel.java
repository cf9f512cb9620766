package art.arcane.pepsied.villagerordinance.config;

import java.util.Objects;

/**
 * Gameplay rules, kept in the server config file. World rules default to the game's own numbers,
 * and the features the mod's screens offer default on.
 */
public record GameplayConfigModel(VillagerRules villagers, TradeRules trades, AutoCycleRules autoCycle) {
    public GameplayConfigModel {
        Objects.requireNonNull(villagers, "villagers");
        Objects.requireNonNull(trades, "trades");
        Objects.requireNonNull(autoCycle, "autoCycle");
    }

    public static GameplayConfigModel defaults() {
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
                        new WanderingTraderVisitRules(24000, 25, 25, 75)
                ),
                new TradeRules(true, false, false, false, RestockDemandResetMode.RESET_TO_ZERO),
                new AutoCycleRules(true, false, false, false)
        );
    }

    // Idempotent: a sanitized model sanitizes to itself.
    public GameplayConfigModel sanitized() {
        return new GameplayConfigModel(villagers.sanitized(), trades, autoCycle);
    }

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
            WanderingTraderVisitRules wanderingTraderVisits
    ) {
        public VillagerRules {
            Objects.requireNonNull(shiftClickVillagerActionMode, "shiftClickVillagerActionMode");
            Objects.requireNonNull(zombieSpawns, "zombieSpawns");
            Objects.requireNonNull(wanderingTraderVisits, "wanderingTraderVisits");
        }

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
                    wanderingTraderVisits.sanitized()
            );
        }
    }

    // The chance is the share of zombie spawns that come as zombie villagers, from 0 to 1.
    public record ZombieSpawnRules(boolean allowZombieVillagerSpawnerSpawns, double zombieVillagerSpawnChance) {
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

    public record TradeRules(
            boolean lockedTradeVisibilityAllowed,
            boolean allowRerollsAfterTrading,
            boolean seamlessInstantLevelUpsEnabled,
            boolean resetDemandOnRestock,
            RestockDemandResetMode restockDemandResetMode
    ) {
        public TradeRules {
            Objects.requireNonNull(restockDemandResetMode, "restockDemandResetMode");
        }
    }

    public record AutoCycleRules(
            boolean nearestMatchRollbacksEnabled,
            boolean updateNearestMatchTradesWhileCycling,
            boolean syncTradeViewOnlyOnStop,
            boolean autoRollbackToNearestMatchOnStop
    ) {
    }

    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
