package art.arcane.pepsied.villagerordinance.network.model;

import java.util.Objects;

/**
 * A condition tree in its serialized text form, tagged with the format it was written in.
 */
public record ConditionTreePayload(
    String formatVersion,
    String serializedTree
) {
    /**
     * Only null is rejected; the tree text is not parsed or checked against the format here.
     */
    public ConditionTreePayload {
        Objects.requireNonNull(formatVersion, "formatVersion");
        Objects.requireNonNull(serializedTree, "serializedTree");
    }
}
