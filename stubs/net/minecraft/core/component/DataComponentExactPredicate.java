// Plain stand-in for Minecraft's DataComponentExactPredicate, which is not served here.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

import java.util.Objects;

/**
 * The components a stack must hold, each with an equal value.
 */
public final class DataComponentExactPredicate {
    public static final DataComponentExactPredicate EMPTY = new DataComponentExactPredicate(DataComponentMap.EMPTY);
    public static final Codec<DataComponentExactPredicate> CODEC = DataComponentMap.CODEC.xmap(DataComponentExactPredicate::allOf, predicate -> predicate.expectedComponents);

    private final PatchedDataComponentMap expectedComponents;

    private DataComponentExactPredicate(DataComponentMap expectedComponents) {
        this.expectedComponents = new PatchedDataComponentMap(expectedComponents);
    }

    public static DataComponentExactPredicate allOf(DataComponentMap expectedComponents) {
        return new DataComponentExactPredicate(Objects.requireNonNull(expectedComponents, "expectedComponents"));
    }

    /**
     * A copy of the expected components.
     */
    public DataComponentMap asPatch() {
        // Hands back a DataComponentMap copy, where Minecraft's DataComponentExactPredicate gives
        // a DataComponentPatch.
        return this.expectedComponents.copy();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof DataComponentExactPredicate predicate && this.expectedComponents.equals(predicate.expectedComponents);
    }

    @Override
    public int hashCode() {
        return this.expectedComponents.hashCode();
    }

    @Override
    public String toString() {
        return this.expectedComponents.toString();
    }
}
