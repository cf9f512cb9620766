// Plain stand-in for Minecraft's LegacyRandomSource, which is not served here.
package net.minecraft.world.level.levelgen;

import java.util.Random;

import net.minecraft.util.RandomSource;

public final class LegacyRandomSource implements RandomSource {
    private final Random random;

    public LegacyRandomSource(long seed) {
        this.random = new Random(seed);
    }

    /**
     * This stub offers only these two draws; Minecraft's class can also reseed and fork.
     */
    @Override
    public int nextInt(int bound) {
        return this.random.nextInt(bound);
    }

    @Override
    public double nextDouble() {
        return this.random.nextDouble();
    }
}
