// Plain stand-in for Minecraft's ExtraCodecs, which is not served here.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /**
     * Ids mapped to values, filled after the class that owns it is loaded.
     */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> values = new LinkedHashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            this.values.put(Objects.requireNonNull(id, "id"), Objects.requireNonNull(value, "value"));
            return this;
        }

        /**
         * Reads an id with the given codec and answers the value put under it.
         */
        public Codec<V> codec(Codec<I> idCodec) {
            return new Codec<>() {
                @Override
                public <T> DataResult<T> encodeStart(DynamicOps<T> ops, V input) {
                    return values.entrySet().stream()
                            .filter(entry -> entry.getValue().equals(input))
                            .findFirst()
                            .map(entry -> idCodec.encodeStart(ops, entry.getKey()))
                            .orElseGet(() -> DataResult.error(() -> "Unregistered value: " + input));
                }

                @Override
                public <T> DataResult<V> parse(DynamicOps<T> ops, T input) {
                    return idCodec.parse(ops, input).flatMap(id -> values.containsKey(id)
                            ? DataResult.success(values.get(id))
                            : DataResult.error(() -> "Unknown id: " + id));
                }
            };
        }
    }
}
