// Plain stand-in for Minecraft's WritableRegistry, which is not served here.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface WritableRegistry<T> extends Registry<T> {
    /**
     * Throws IllegalStateException when the key or the value is already registered.
     */
    Holder.Reference<T> register(ResourceKey<T> key, T value);
}
