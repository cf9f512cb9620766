// Plain stand-in for Minecraft's RegistryFixedCodec, which is not served here.
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/**
 * A holder written as its id. Both ways need RegistryOps that reach the registry; plain ops give an
 * error, as do unknown ids and holders without a key.
 */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) {
        this.registryKey = registryKey;
    }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    @Override
    public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<E> input) {
        if (this.lookup(ops).isEmpty()) {
            return DataResult.error(() -> "Can't access registry " + this.registryKey.identifier());
        }
        // The key of any keyed holder is written here; the game first checks that the holder
        // belongs to the registry set behind these ops and gives an error if not.
        return input.unwrapKey()
                .<DataResult<T>>map(key -> DataResult.success(ops.createString(key.identifier().toString())))
                .orElseGet(() -> DataResult.error(() -> "Can't encode holder without key: " + input));
    }

    @Override
    public <T> DataResult<Holder<E>> parse(DynamicOps<T> ops, T input) {
        Optional<? extends HolderLookup.RegistryLookup<E>> lookup = this.lookup(ops);
        if (lookup.isEmpty()) {
            return DataResult.error(() -> "Can't access registry " + this.registryKey.identifier());
        }
        return ops.getStringValue(input).flatMap(Identifier::read).flatMap(identifier -> lookup.get()
                .get(ResourceKey.create(this.registryKey, identifier))
                .<DataResult<Holder<E>>>map(DataResult::success)
                .orElseGet(() -> DataResult.error(() -> "Failed to get element " + identifier + " in " + this.registryKey.identifier())));
    }

    private Optional<? extends HolderLookup.RegistryLookup<E>> lookup(DynamicOps<?> ops) {
        return ops instanceof RegistryOps<?> registryOps ? registryOps.getter(this.registryKey) : Optional.empty();
    }
}
