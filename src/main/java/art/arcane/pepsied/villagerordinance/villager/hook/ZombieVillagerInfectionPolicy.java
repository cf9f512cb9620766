/*
 * Turns the gameplay config into one flag and reports forced infection only when the flag is on
 * and the difficulty is anything other than HARD.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

import net.minecraft.world.Difficulty;

public record ZombieVillagerInfectionPolicy(boolean enabled) {
    public static ZombieVillagerInfectionPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        GameplayConfigModel sanitized = Objects.requireNonNull(gameplayConfig, "gameplayConfig").sanitized();
        return new ZombieVillagerInfectionPolicy(sanitized.villagers().forceVillagerInfectionWhenDifficultyBlocksConversion());
    }

    public boolean shouldForceInfection(Difficulty difficulty) {
        // Because && short-circuits, a null difficulty throws only when the policy is enabled.
        return this.enabled && Objects.requireNonNull(difficulty, "difficulty") != Difficulty.HARD;
    }
}
