// Plain stand-in for Minecraft's ValueOutput, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * Where an entity writes its saved values, by key.
 */
public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);

    void putIntArray(String key, int[] value);
}
