package art.arcane.pepsied.villagerordinance.offer;

import java.util.Objects;

/**
 * An item stack reduced to its registry id, count, empty flag and the serialized text of the whole
 * stack. Empty stacks are ("minecraft:air", 0, true, "").
 */
public record ItemStackSnapshot(
    String itemId,
    int count,
    boolean empty,
    String serializedStackNbt
) {
    public ItemStackSnapshot {
        // The id is required even for empty stacks, which use "minecraft:air".
        Objects.requireNonNull(itemId, "itemId");
        // The text is always written to the wire and to disk, so a missing one becomes "".
        serializedStackNbt = serializedStackNbt == null ? "" : serializedStackNbt;
    }

    /**
     * A snapshot without stack data, for stacks known only by id and count.
     */
    public ItemStackSnapshot(String itemId, int count, boolean empty) {
        // Passes "" directly, the same value the main constructor turns null into.
        this(itemId, count, empty, "");
    }
}
