// Plain stand-in for Minecraft's Holder, which is not served here.
package net.minecraft.core;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;

/**
 * A value, either registered under a key (Reference) or held directly without one (Direct).
 */
public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) {
        return this.unwrapKey().filter(key::equals).isPresent();
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        public Direct {
            Objects.requireNonNull(value, "value");
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    /**
     * Registered holder. An intrusive one is made by its value before registration and gets its key
     * when registered; the others get key and value at once.
     */
    final class Reference<T> implements Holder<T> {
        private ResourceKey<T> key;
        private T value;

        private Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public static <T> Reference<T> createIntrusive(T value) {
            return new Reference<>(null, Objects.requireNonNull(value, "value"));
        }

        static <T> Reference<T> createStandAlone(ResourceKey<T> key, T value) {
            return new Reference<>(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
        }

        void bindKey(ResourceKey<T> key) {
            if (this.key != null && !this.key.equals(key)) {
                throw new IllegalStateException("Can't change holder key: existing=" + this.key + ", new=" + key);
            }
            this.key = key;
        }

        public ResourceKey<T> key() {
            if (this.key == null) {
                throw new IllegalStateException("Trying to access unbound value '" + this.value + "' from registry");
            }
            return this.key;
        }

        @Override
        public T value() {
            return this.value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.ofNullable(this.key);
        }

        @Override
        public String toString() {
            return "Reference{" + this.key + "=" + this.value + "}";
        }
    }
}
