// Plain stand-in for Minecraft's Registry, which is not served here.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Values by id, by key and by numeric id (registration order, from 0).
 */
public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    /**
     * Null when the value is not registered here.
     */
    Identifier getKey(T value);

    /**
     * Null when no value has that numeric id.
     */
    T byId(int id);

    int size();

    Optional<Holder.Reference<T>> get(Identifier identifier);

    default T getValue(Identifier identifier) {
        return this.get(identifier).map(Holder.Reference::value).orElse(null);
    }

    default T getValueOrThrow(ResourceKey<T> key) {
        return this.get(key).map(Holder.Reference::value)
                .orElseThrow(() -> new IllegalStateException("Missing key in " + this.key() + ": " + key));
    }

    default boolean containsKey(Identifier identifier) {
        return this.get(identifier).isPresent();
    }

    Set<Identifier> keySet();

    /**
     * The registered holder of the value, or a direct holder when it is not registered.
     */
    Holder<T> wrapAsHolder(T value);

    default Codec<Holder<T>> holderByNameCodec() {
        return Identifier.CODEC.comapFlatMap(
                identifier -> this.get(identifier)
                        .<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + this.key() + ": " + identifier)),
                holder -> holder.unwrapKey()
                        .orElseThrow(() -> new IllegalStateException("Unregistered holder in " + this.key() + ": " + holder))
                        .identifier()
        );
    }

    static <V, T extends V> T register(Registry<V> registry, Identifier identifier, T value) {
        return register(registry, ResourceKey.create(registry.key(), identifier), value);
    }

    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((WritableRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier identifier, T value) {
        return ((WritableRegistry<T>) registry).register(ResourceKey.create(registry.key(), identifier), value);
    }
}
