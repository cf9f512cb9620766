// Plain stand-in for DataFixerUpper's Dynamic, which is not served here.
package com.mojang.serialization;

import java.util.Objects;

/**
 * A serialized value together with the ops that read it.
 */
public class Dynamic<T> {
    private final DynamicOps<T> ops;
    private final T value;

    public Dynamic(DynamicOps<T> ops, T value) {
        this.ops = Objects.requireNonNull(ops, "ops");
        // Null throws; DataFixerUpper uses ops.empty().
        this.value = Objects.requireNonNull(value, "value");
    }

    public DynamicOps<T> getOps() {
        return this.ops;
    }

    public T getValue() {
        return this.value;
    }

    public <A> DataResult<A> read(Codec<A> codec) {
        return codec.parse(this.ops, this.value);
    }
}
