// Plain stand-in for Minecraft's RandomSource, which is not served here.
package net.minecraft.util;

import net.minecraft.world.level.levelgen.LegacyRandomSource;

public interface RandomSource {
    static RandomSource create() {
        return new LegacyRandomSource(System.nanoTime());
    }

    /**
     * From 0 (inclusive) to bound (exclusive).
     */
    int nextInt(int bound);

    /**
     * From 0 (inclusive) to 1 (exclusive).
     */
    double nextDouble();
}
