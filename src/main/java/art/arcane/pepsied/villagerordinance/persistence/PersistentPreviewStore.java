package art.arcane.pepsied.villagerordinance.persistence;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * Where the server keeps each villager's hidden preview deck, so it can be saved and restored.
 */
public interface PersistentPreviewStore {
    /**
     * Empty when the villager has no preview deck to save.
     */
    Optional<PersistentPreviewDeck> snapshotPersistentPreview(UUID villagerUuid);

    List<UUID> villagerUuidsWithPersistentPreview();

    /**
     * During a load this runs for each saved deck, after clearPersistentPreviews.
     */
    void restorePersistentPreview(UUID villagerUuid, PersistentPreviewDeck previewDeck);

    void clearPersistentPreviews();
}
