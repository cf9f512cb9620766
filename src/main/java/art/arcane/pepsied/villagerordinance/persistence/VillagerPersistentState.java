package art.arcane.pepsied.villagerordinance.persistence;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Everything the mod keeps for one villager across saves and pickups. Each section is optional;
 * an empty candidate list means no nearest-match history.
 */
public record VillagerPersistentState(
    UUID villagerUuid,
    Optional<LockedTradeCache> lockedTradeCache,
    Optional<PersistentPreviewDeck> persistentPreviewDeck,
    Optional<ConditionTreePayload> storedConditionTree,
    List<PersistentNearestMatchCandidate> nearestMatchCandidates
) {
    public VillagerPersistentState {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        // Each section is an Optional and must never be null; absence is Optional.empty().
        Objects.requireNonNull(lockedTradeCache, "lockedTradeCache");
        Objects.requireNonNull(persistentPreviewDeck, "persistentPreviewDeck");
        Objects.requireNonNull(storedConditionTree, "storedConditionTree");
        // The cache belongs to one villager; a state that carries another villager's cache would
        // restore it onto the wrong entity.
        if (lockedTradeCache.isPresent() && !villagerUuid.equals(lockedTradeCache.get().villagerUuid())) {
            throw new IllegalArgumentException("lockedTradeCache belongs to another villager");
        }
        // Copied, so later changes to the caller's list don't reach the state; a null list or null
        // candidate throws.
        nearestMatchCandidates = List.copyOf(Objects.requireNonNull(nearestMatchCandidates, "nearestMatchCandidates"));
    }

    public boolean hasLockedTradeCache() {
        return this.lockedTradeCache.isPresent();
    }

    public boolean hasPersistentPreviewDeck() {
        return this.persistentPreviewDeck.isPresent();
    }

    public boolean hasStoredConditionTree() {
        return this.storedConditionTree.isPresent();
    }
}
