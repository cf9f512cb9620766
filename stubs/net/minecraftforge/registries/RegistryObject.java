// Plain stand-in for Forge's RegistryObject, which is not served here.
package net.minecraftforge.registries;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;

/**
 * A value a DeferredRegister will register, filled when its registry's registration runs.
 */
public final class RegistryObject<T> {
    private final ResourceKey<?> key;
    private T value;

    RegistryObject(ResourceKey<?> key) {
        this.key = key;
    }

    void bind(T value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * Throws before registration has run.
     */
    public T get() {
        // This stub throws IllegalStateException, where Forge's RegistryObject throws
        // NullPointerException.
        if (this.value == null) {
            throw new IllegalStateException("Registry object not present: " + this.key);
        }
        return this.value;
    }
}
