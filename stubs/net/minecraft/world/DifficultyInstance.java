// Plain stand-in for Minecraft's DifficultyInstance, which is not served here.
package net.minecraft.world;

import java.util.Objects;

/**
 * The difficulty that applies at one place.
 */
public class DifficultyInstance {
    private final Difficulty difficulty;

    public DifficultyInstance(Difficulty difficulty) {
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
    }

    public Difficulty getDifficulty() {
        return this.difficulty;
    }
}
