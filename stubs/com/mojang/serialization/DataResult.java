// Plain stand-in for DataFixerUpper's DataResult, which is not served here.
package com.mojang.serialization;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Either a value or an error message; errors pass through map and flatMap unchanged.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {
    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message);
    }

    Optional<R> result();

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    /**
     * Throws IllegalStateException with the error message when this is an error.
     */
    R getOrThrow();

    default boolean isSuccess() {
        return this instanceof Success;
    }

    record Success<R>(R value) implements DataResult<R> {
        public Success {
            Objects.requireNonNull(value, "value");
        }

        @Override
        public Optional<R> result() {
            return Optional.of(this.value);
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(this.value));
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(this.value);
        }

        @Override
        public R getOrThrow() {
            return this.value;
        }
    }

    /**
     * This stub's error holds only the message. DataFixerUpper's error can also carry a partial
     * result, which its map and flatMap pass on; here map and flatMap keep only the message, so no
     * value survives an error.
     */
    record Error<R>(Supplier<String> messageSupplier) implements DataResult<R> {
        public Error {
            Objects.requireNonNull(messageSupplier, "messageSupplier");
        }

        public String message() {
            return this.messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
            return new Error<>(this.messageSupplier);
        }

        @Override
        public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
            return new Error<>(this.messageSupplier);
        }

        @Override
        public R getOrThrow() {
            throw new IllegalStateException(this.message());
        }

        @Override
        public String toString() {
            return "DataResult.Error[" + this.message() + "]";
        }
    }
}
