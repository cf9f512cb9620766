// Plain stand-in for Forge's IForgeRegistry, which is not served here.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Forge's face of one of the game's registries.
 */
public interface IForgeRegistry<T> {
    ResourceKey<? extends Registry<T>> getRegistryKey();

    void register(ResourceKey<T> key, T value);
}
