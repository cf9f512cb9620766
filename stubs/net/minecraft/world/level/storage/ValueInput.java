// Plain stand-in for Minecraft's ValueInput, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

/**
 * Where an entity reads its saved values back, by key. Missing or unreadable values are empty.
 */
public interface ValueInput {
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<int[]> getIntArray(String key);
}
