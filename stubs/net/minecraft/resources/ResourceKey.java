// Plain stand-in for Minecraft's ResourceKey, which is not served here.
package net.minecraft.resources;

import java.util.Objects;

import net.minecraft.core.Registry;

/**
 * An id within one registry; two keys are equal when both the registry and the id are.
 */
public final class ResourceKey<T> {
    private static final Identifier ROOT_REGISTRY_NAME = Identifier.withDefaultNamespace("root");

    private final Identifier registryName;
    private final Identifier identifier;

    private ResourceKey(Identifier registryName, Identifier identifier) {
        this.registryName = Objects.requireNonNull(registryName, "registryName");
        this.identifier = Objects.requireNonNull(identifier, "identifier");
    }

    public static <T> ResourceKey<T> create(ResourceKey<? extends Registry<T>> registryKey, Identifier identifier) {
        // Each call makes a new object here; the game interns keys, so equal keys there are the
        // same instance.
        return new ResourceKey<>(registryKey.identifier, identifier);
    }

    public static <T> ResourceKey<Registry<T>> createRegistryKey(Identifier identifier) {
        return new ResourceKey<>(ROOT_REGISTRY_NAME, identifier);
    }

    public Identifier identifier() {
        return this.identifier;
    }

    public boolean isFor(ResourceKey<? extends Registry<?>> registryKey) {
        return this.registryName.equals(registryKey.identifier());
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ResourceKey<?> key
                && this.registryName.equals(key.registryName) && this.identifier.equals(key.identifier);
    }

    @Override
    public int hashCode() {
        return 31 * this.registryName.hashCode() + this.identifier.hashCode();
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.registryName + " / " + this.identifier + "]";
    }
}
