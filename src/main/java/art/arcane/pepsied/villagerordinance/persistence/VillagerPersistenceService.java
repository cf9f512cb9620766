/*
 * restoreAfterLoad first empties all six services and the caller's condition map, then replays
 * each state into the four saved stores. snapshotPersistentStates goes the other way: it gathers
 * villager ids from those four stores and builds one state per id through snapshotPersistentState.
 * The storedConditions map belongs to the caller and is passed into both calls rather than kept
 * here. The cycle, infinite-trade and forced-restock services are only ever cleared by this class,
 * never read.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import art.arcane.pepsied.villagerordinance.cycle.CycleSessionManager;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.server.NearestMatchRollbackManager;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesService;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Moves per-villager state between the server's in-memory services and the saved states: the
 * locked-trade cache, the hidden preview deck, the stored condition tree and the nearest-match
 * candidates. Auto-cycle sessions and trade bookkeeping are not saved; a load starts them afresh.
 */
public final class VillagerPersistenceService {
    private final LockedTradeCacheService lockedTradeCacheService;
    private final PersistentPreviewStore previewStore;
    /**
     * This field and the next two are held only so restoreAfterLoad can clear them; snapshots
     * never read them.
     */
    private final CycleSessionManager cycleSessionManager;
    private final InfiniteTradesService infiniteTradesService;
    private final ForcedRestockService forcedRestockService;
    private final NearestMatchRollbackManager nearestMatchRollbackManager;

    public VillagerPersistenceService(
            LockedTradeCacheService lockedTradeCacheService,
            PersistentPreviewStore previewStore,
            CycleSessionManager cycleSessionManager,
            InfiniteTradesService infiniteTradesService,
            ForcedRestockService forcedRestockService,
            NearestMatchRollbackManager nearestMatchRollbackManager
    ) {
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        this.previewStore = Objects.requireNonNull(previewStore, "previewStore");
        this.cycleSessionManager = Objects.requireNonNull(cycleSessionManager, "cycleSessionManager");
        this.infiniteTradesService = Objects.requireNonNull(infiniteTradesService, "infiniteTradesService");
        this.forcedRestockService = Objects.requireNonNull(forcedRestockService, "forcedRestockService");
        this.nearestMatchRollbackManager = Objects.requireNonNull(nearestMatchRollbackManager, "nearestMatchRollbackManager");
    }

    /**
     * Replaces everything held in memory with the saved states. storedConditions is the runtime's
     * own map and is refilled in place.
     */
    public void restoreAfterLoad(List<VillagerPersistentState> states, Map<UUID, ConditionTreePayload> storedConditions) {
        Objects.requireNonNull(states, "states");
        Objects.requireNonNull(storedConditions, "storedConditions");
        // The replay below only writes entries for villagers in the saved states, and decks and
        // condition trees only when present, so without this clearing any villager missing from
        // the list would keep its old entries after the load.
        lockedTradeCacheService.clear();
        previewStore.clearPersistentPreviews();
        cycleSessionManager.clear();
        infiniteTradesService.clear();
        forcedRestockService.clear();
        nearestMatchRollbackManager.clear();
        storedConditions.clear();

        for (VillagerPersistentState state : states) {
            // A null state throws here after the services are already cleared and earlier states
            // restored, leaving a partial load.
            Objects.requireNonNull(state, "state");
            UUID villagerUuid = state.villagerUuid();
            // Puts the saved cache or removes the villager's; after the clearing above the removal
            // finds nothing.
            lockedTradeCacheService.restorePersistentState(state);
            state.persistentPreviewDeck().ifPresent(previewDeck -> previewStore.restorePersistentPreview(villagerUuid, previewDeck));
            state.storedConditionTree().ifPresent(conditionTree -> storedConditions.put(villagerUuid, conditionTree));
            // Called for every state, since the candidate list is never absent; an empty list is
            // how a state says it has no nearest-match history.
            nearestMatchRollbackManager.restorePersistentCandidates(villagerUuid, state.nearestMatchCandidates());
        }
    }

    /**
     * One state for every villager that has anything to save, sorted by UUID string, so unchanged
     * data gives an equal list on every call.
     */
    public List<VillagerPersistentState> snapshotPersistentStates(Map<UUID, ConditionTreePayload> storedConditions) {
        Objects.requireNonNull(storedConditions, "storedConditions");
        // Ordered by the text form of the id, not by UUID's own compareTo, and the set merges an
        // id reported by several stores into one entry.
        TreeSet<UUID> villagerUuids = new TreeSet<>(Comparator.comparing(UUID::toString));
        villagerUuids.addAll(lockedTradeCacheService.villagerUuidsWithCache());
        villagerUuids.addAll(previewStore.villagerUuidsWithPersistentPreview());
        villagerUuids.addAll(storedConditions.keySet());
        villagerUuids.addAll(nearestMatchRollbackManager.villagerUuidsWithCandidates());

        List<VillagerPersistentState> states = new ArrayList<>(villagerUuids.size());
        for (UUID villagerUuid : villagerUuids) {
            // A missing map entry becomes an empty Optional; a state is skipped when
            // snapshotPersistentState finds nothing for the id.
            snapshotPersistentState(villagerUuid, Optional.ofNullable(storedConditions.get(villagerUuid)))
                    .ifPresent(states::add);
        }
        // List.copyOf makes the result unmodifiable.
        return List.copyOf(states);
    }

    /**
     * Empty when the villager has nothing to save.
     */
    public Optional<VillagerPersistentState> snapshotPersistentState(
            UUID villagerUuid,
            Optional<ConditionTreePayload> storedConditionTree
    ) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(storedConditionTree, "storedConditionTree");
        Optional<LockedTradeCache> lockedTradeCache = lockedTradeCacheService.cacheFor(villagerUuid);
        Optional<PersistentPreviewDeck> previewDeck = previewStore.snapshotPersistentPreview(villagerUuid);
        List<PersistentNearestMatchCandidate> nearestMatchCandidates = nearestMatchRollbackManager.snapshotPersistentCandidates(villagerUuid);
        // Only all four empty yields no state; for example a villager with no cache, deck or tree
        // but one nearest-match candidate still gets a state.
        if (lockedTradeCache.isEmpty()
                && previewDeck.isEmpty()
                && storedConditionTree.isEmpty()
                && nearestMatchCandidates.isEmpty()) {
            return Optional.empty();
        }
        // The record rejects a cache whose own id differs from villagerUuid; the cache here comes
        // from the lookup under that same id.
        return Optional.of(new VillagerPersistentState(
                villagerUuid,
                lockedTradeCache,
                previewDeck,
                storedConditionTree,
                nearestMatchCandidates
        ));
    }
}
