/*
 * Holds a checked snapshot of one nearest-match candidate: its keys, highest tier, matched and
 * total score, field and condition counts, visible offer tags and an optional preview deck. The
 * compact constructor rejects out-of-range values, then swaps in copied tags and a rebuilt deck so
 * the caller's later edits do not reach the record.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public record PersistentNearestMatchCandidate(
    String conditionTreeKey,
    String professionId,
    int highestUnlockedTier,
    double matchedScore,
    double totalScore,
    int matchedFieldCount,
    int totalFieldCount,
    int matchedConditionCount,
    int totalConditionCount,
    List<CompoundTag> visibleOfferTags,
    Optional<PersistentPreviewDeck> persistentPreviewDeck
) {
    public PersistentNearestMatchCandidate {
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(professionId, "professionId");
        Objects.requireNonNull(persistentPreviewDeck, "persistentPreviewDeck");
        // Tiers count from 1, so zero or a negative tier is rejected before any copying happens.
        if (highestUnlockedTier < 1) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 1");
        }
        // Small tolerance so rounding errors don't reject a full match.
        if (matchedScore < 0.0D || totalScore <= 0.0D || matchedScore > totalScore + 1.0E-9D) {
            throw new IllegalArgumentException("Persistent nearest-match score values are invalid");
        }
        // Totals must be at least 1, and matched counts run from 0 up to the total; for example 3
        // of 5 passes, while 6 of 5 or 0 of 0 throws.
        if (matchedFieldCount < 0 || totalFieldCount < 1 || matchedFieldCount > totalFieldCount) {
            throw new IllegalArgumentException("Persistent nearest-match field values are invalid");
        }
        if (matchedConditionCount < 0 || totalConditionCount < 1 || matchedConditionCount > totalConditionCount) {
            throw new IllegalArgumentException("Persistent nearest-match condition values are invalid");
        }

        // Each tag is copied so the record owns its own tags; a null element fails here, and the
        // finished list is made unmodifiable.
        List<CompoundTag> copiedVisibleOfferTags = new ArrayList<>(visibleOfferTags.size());
        for (CompoundTag visibleOfferTag : visibleOfferTags) {
            copiedVisibleOfferTags.add(Objects.requireNonNull(visibleOfferTag, "visibleOfferTag").copy());
        }
        visibleOfferTags = List.copyOf(copiedVisibleOfferTags);
        persistentPreviewDeck = persistentPreviewDeck.map(PersistentNearestMatchCandidate::copyPreviewDeck);
    }

    /**
     * Decided by matchedScore alone; the field counts are not consulted.
     */
    public boolean hasAnyMatchedFields() {
        return this.matchedScore > 0.0D;
    }

    private static PersistentPreviewDeck copyPreviewDeck(PersistentPreviewDeck persistentPreviewDeck) {
        return new PersistentPreviewDeck(
            persistentPreviewDeck.professionId(),
            persistentPreviewDeck.entries().stream()
                .map(entry -> new PersistentPreviewEntry(entry.offerTag(), entry.tier(), entry.slotInTier()))
                .toList()
        );
    }
}
