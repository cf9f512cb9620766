// Plain stand-in for Minecraft's PatchedDataComponentMap, which is not served here.
package net.minecraft.core.component;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A changeable component map, starting from a copy of another map.
 */
public final class PatchedDataComponentMap implements DataComponentMap {
    /**
     * This map holds only the merged result, while Minecraft's version keeps the prototype and a
     * separate patch of changes.
     */
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public PatchedDataComponentMap(DataComponentMap prototype) {
        for (DataComponentType<?> type : prototype.keySet()) {
            this.components.put(type, prototype.get(type));
        }
    }

    @Override
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) this.components.get(type);
    }

    /**
     * A null value removes the type. Returns the previous value, or null.
     */
    public <T> T set(DataComponentType<T> type, T value) {
        Objects.requireNonNull(type, "type");
        return (T) (value == null ? this.components.remove(type) : this.components.put(type, value));
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) this.components.remove(type);
    }

    @Override
    public Set<DataComponentType<?>> keySet() {
        return Collections.unmodifiableSet(this.components.keySet());
    }

    public PatchedDataComponentMap copy() {
        return new PatchedDataComponentMap(this);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof PatchedDataComponentMap map && this.components.equals(map.components);
    }

    @Override
    public int hashCode() {
        return this.components.hashCode();
    }

    @Override
    public String toString() {
        return this.components.toString();
    }
}
