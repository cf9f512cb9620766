// Plain stand-in for Minecraft's DataComponentType, which is not served here.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * One kind of item data, with the codec its values are saved with.
 */
public final class DataComponentType<T> {
    private final Codec<T> codec;

    /**
     * A codec is required here; Minecraft also allows component types without one, which are never
     * saved.
     */
    DataComponentType(Codec<T> codec) {
        this.codec = Objects.requireNonNull(codec, "codec");
    }

    public Codec<T> codec() {
        return this.codec;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this));
    }
}
