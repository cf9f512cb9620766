// Plain stand-in for DataFixerUpper's PrimitiveCodec, which is not served here.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * A codec for one plain value; failures of read come back as errors, never thrown.
 */
public interface PrimitiveCodec<A> extends Codec<A> {
    <T> DataResult<A> read(DynamicOps<T> ops, T input);

    <T> T write(DynamicOps<T> ops, A value);

    @Override
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return this.read(ops, input);
    }

    @Override
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return DataResult.success(this.write(ops, input));
    }
}
