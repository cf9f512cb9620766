package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

/**
 * Maps the wandering trader spawner's "1 in 10" roll to the configured one-in-X chance; every
 * other bound drawn during a spawn attempt passes through.
 */
public final class WanderingTraderSpawnChanceHandler {
    /**
     * The game's spawner goes on with a spawn only on a roll of 0 out of 10.
     */
    static final int VANILLA_SPAWN_ONE_IN_X_CHANCE = 10;

    /**
     * Static helpers only; never instantiated.
     */
    private WanderingTraderSpawnChanceHandler() {
    }

    public static int resolveSpawnOneInXChance(int defaultChanceBound) {
        // Any other bound belongs to a different roll in the spawn attempt, so it is returned
        // untouched.
        if (defaultChanceBound != VANILLA_SPAWN_ONE_IN_X_CHANCE) {
            return defaultChanceBound;
        }
        // The result is a nextInt bound, so it is kept at least 1; 1 makes every attempt go on.
        return Math.max(1, VillagerOrdinanceConfigState.gameplay().villagers().wanderingTraderSpawnOneInXChance());
    }
}
