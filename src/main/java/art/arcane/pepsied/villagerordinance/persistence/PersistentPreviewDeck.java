package art.arcane.pepsied.villagerordinance.persistence;

import java.util.List;
import java.util.Objects;

/**
 * A villager's hidden preview of its coming trades, kept for saving: the profession it was drawn
 * for and its offers in absolute row order (the order is the row index, so it is never sorted).
 */
public record PersistentPreviewDeck(
    String professionId,
    List<PersistentPreviewEntry> entries
) {
    public PersistentPreviewDeck {
        // A deck with no entries is allowed; only a null list or null entries are refused.
        Objects.requireNonNull(professionId, "professionId");
        // List.copyOf rejects null entries and keeps the deck unmodifiable.
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    }
}
