// Plain stand-in for Minecraft's ExtraCodecs, which is not served here.
package net.minecraft.util;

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
    }
}
