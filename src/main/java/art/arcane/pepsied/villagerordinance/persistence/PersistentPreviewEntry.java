/*
 * Holds one preview offer tag with its tier, counted from 1, and its slot within that tier,
 * counted from 0; the constructor stores a copy of the tag.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;

public record PersistentPreviewEntry(
    CompoundTag offerTag,
    int tier,
    int slotInTier
) {
    public PersistentPreviewEntry {
        offerTag = Objects.requireNonNull(offerTag, "offerTag").copy();
        if (tier < 1) {
            throw new IllegalArgumentException("tier must be >= 1");
        }
        if (slotInTier < 0) {
            throw new IllegalArgumentException("slotInTier must be >= 0");
        }
    }
}
