// Plain stand-in for Minecraft's DataComponentMap, which is not served here.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Component values by type. Saved as a map from component id to the value in its type's codec;
 * unknown ids fail to decode.
 */
public interface DataComponentMap {
    DataComponentMap EMPTY = new DataComponentMap() {
        @Override
        public <T> T get(DataComponentType<? extends T> type) {
            return null;
        }

        @Override
        public Set<DataComponentType<?>> keySet() {
            return Set.of();
        }
    };
    Codec<DataComponentMap> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, DataComponentMap input) {
            Map<String, T> entries = new LinkedHashMap<>();
            for (DataComponentType<?> type : input.keySet()) {
                DataResult<T> value = encodeValue(ops, type, input);
                if (value instanceof DataResult.Error<T> error) {
                    return DataResult.error(() -> "Component " + type + ": " + error.message());
                }
                entries.put(String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type)), value.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        private <T, V> DataResult<T> encodeValue(DynamicOps<T> ops, DataComponentType<V> type, DataComponentMap input) {
            return type.codec().encodeStart(ops, input.get(type));
        }

        @Override
        public <T> DataResult<DataComponentMap> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                PatchedDataComponentMap components = new PatchedDataComponentMap(EMPTY);
                for (Map.Entry<String, T> entry : entries.entrySet()) {
                    Identifier id = Identifier.tryParse(entry.getKey());
                    DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                    if (type == null) {
                        return DataResult.error(() -> "No component with type: " + entry.getKey());
                    }
                    DataResult<?> decoded = decodeValue(ops, type, entry.getValue(), components);
                    if (decoded instanceof DataResult.Error<?> error) {
                        return DataResult.error(() -> "Component " + entry.getKey() + ": " + error.message());
                    }
                }
                return DataResult.success(components);
            });
        }

        private <T, V> DataResult<V> decodeValue(DynamicOps<T> ops, DataComponentType<V> type, T value, PatchedDataComponentMap components) {
            return type.codec().parse(ops, value).map(decoded -> {
                components.set(type, decoded);
                return decoded;
            });
        }
    };

    /**
     * Null when the type is not set.
     */
    <T> T get(DataComponentType<? extends T> type);

    Set<DataComponentType<?>> keySet();

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        T value = this.get(type);
        return value != null ? value : defaultValue;
    }

    default boolean isEmpty() {
        return this.keySet().isEmpty();
    }
}
