/*
 * Decides which spawn reasons may turn a spawn into a zombie villager, and rolls the chance for
 * it. The settings come from the gameplay config through fromGameplay, and the chance is clamped
 * to a probability when the record is built.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;

public record ZombieVillagerSpawnPolicy(
    boolean allowZombieVillagerSpawnerSpawns,
    double zombieVillagerSpawnChance) {
    public static final double VANILLA_DEFAULT_CHANCE = 0.05D;

    public ZombieVillagerSpawnPolicy {
        // Values are clamped into [0, 1], so 1.5 becomes 1.0 and -0.2 becomes 0.0. Because
        // nextDouble returns values in [0, 1), a chance of 1.0 always passes the roll and 0.0
        // never does.
        zombieVillagerSpawnChance = Math.max(0.0D, Math.min(1.0D, zombieVillagerSpawnChance));
    }

    public static ZombieVillagerSpawnPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        GameplayConfigModel.ZombieSpawnRules zombieSpawns = gameplayConfig.villagers().zombieSpawns();
        return new ZombieVillagerSpawnPolicy(
            zombieSpawns.allowZombieVillagerSpawnerSpawns(),
            zombieSpawns.zombieVillagerSpawnChance());
    }

    public boolean supportsSpawnType(EntitySpawnReason spawnType) {
        if (spawnType == EntitySpawnReason.NATURAL
            || spawnType == EntitySpawnReason.CHUNK_GENERATION
            || spawnType == EntitySpawnReason.STRUCTURE) {
            return true;
        }
        // Natural, chunk-generation and structure spawns always qualify. Spawner spawns qualify
        // only when the config flag is set, and every other reason returns false.
        return allowZombieVillagerSpawnerSpawns && spawnType == EntitySpawnReason.SPAWNER;
    }

    public boolean shouldSpawnAsZombieVillager(RandomSource random) {
        Objects.requireNonNull(random, "random");
        return random.nextDouble() < zombieVillagerSpawnChance;
    }
}
