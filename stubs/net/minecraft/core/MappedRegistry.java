// Plain stand-in for Minecraft's MappedRegistry, which is not served here.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A registry kept in registration order. When built with an intrusive holder getter, a value's own
 * holder is bound to its key instead of a new one being made.
 */
public class MappedRegistry<T> implements WritableRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Function<T, Holder.Reference<T>> intrusiveHolders;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    public MappedRegistry(ResourceKey<? extends Registry<T>> key, Function<T, Holder.Reference<T>> intrusiveHolders) {
        this.key = Objects.requireNonNull(key, "key");
        this.intrusiveHolders = intrusiveHolders;
    }

    /**
     * This stub has no frozen state, so a value can be registered at any time; Minecraft's
     * MappedRegistry refuses writes once it has been frozen.
     */
    @Override
    public Holder.Reference<T> register(ResourceKey<T> key, T value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (!key.isFor(this.key)) {
            throw new IllegalArgumentException("Key " + key + " does not belong to registry " + this.key);
        }
        if (this.byLocation.containsKey(key.identifier())) {
            throw new IllegalStateException("Adding duplicate key '" + key + "' to registry");
        }
        if (this.byValue.containsKey(value)) {
            throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        }
        Holder.Reference<T> reference;
        if (this.intrusiveHolders != null) {
            reference = this.intrusiveHolders.apply(value);
            reference.bindKey(key);
        } else {
            reference = Holder.Reference.createStandAlone(key, value);
        }
        this.byId.add(reference);
        this.byLocation.put(key.identifier(), reference);
        this.byValue.put(value, reference);
        return reference;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return this.key;
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = this.byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < this.byId.size() ? this.byId.get(id).value() : null;
    }

    @Override
    public int size() {
        return this.byId.size();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier identifier) {
        return Optional.ofNullable(this.byLocation.get(identifier));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> key) {
        return key.isFor(this.key) ? this.get(key.identifier()) : Optional.empty();
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return List.copyOf(this.byId).stream();
    }

    @Override
    public Set<Identifier> keySet() {
        return Collections.unmodifiableSet(this.byLocation.keySet());
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = this.byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public String toString() {
        return "Registry[" + this.key.identifier() + "]";
    }
}
