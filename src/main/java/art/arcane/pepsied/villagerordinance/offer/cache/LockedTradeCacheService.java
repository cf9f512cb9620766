package art.arcane.pepsied.villagerordinance.offer.cache;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the trade preview of each villager by UUID.
 */
public final class LockedTradeCacheService {
    /**
     * A ConcurrentHashMap lets computeIfPresent replace one villager's cache in a single atomic
     * step.
     */
    private final Map<UUID, LockedTradeCache> caches = new ConcurrentHashMap<>();

    public Optional<LockedTradeCache> cacheFor(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        return Optional.ofNullable(this.caches.get(villagerUuid));
    }

    /**
     * Replaces the villager's cache with one built from the given rows and returns it.
     */
    public LockedTradeCache rebuildCache(
        UUID villagerUuid,
        String professionId,
        int highestUnlockedTier,
        List<OfferSnapshot> previewedOffers
    ) {
        // The constructor sorts and copies the rows, and a null UUID fails there before anything
        // is stored.
        LockedTradeCache cache = LockedTradeCache.create(villagerUuid, professionId, highestUnlockedTier, previewedOffers);
        this.caches.put(villagerUuid, cache);
        return cache;
    }

    /**
     * Stores and returns the villager's cache unlocked to the given tier; empty when the villager
     * has no cache.
     */
    public Optional<LockedTradeCache> unlockToTier(UUID villagerUuid, int tier) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        // Read and replace happen as one step, so this never brings back a cache that is absent. A
        // negative tier throws out of the lambda and leaves the map unchanged.
        return Optional.ofNullable(this.caches.computeIfPresent(villagerUuid, (uuid, cache) -> cache.unlockToTier(tier)));
    }

    public void invalidate(UUID villagerUuid, LockedTradeCacheInvalidationReason reason) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(reason, "reason");
        // Logs only when a cache was actually removed, so invalidating a villager with no cache
        // stays quiet.
        if (this.caches.remove(villagerUuid) != null) {
            VillagerOrdinance.LOGGER.debug("Dropped the trade preview of villager {}: {}", villagerUuid, reason);
        }
    }

    /**
     * Makes the villager's cache what the saved state holds; a state without a cache leaves the
     * villager without one.
     */
    public void restorePersistentState(VillagerPersistentState state) {
        Objects.requireNonNull(state, "state");
        // Removing on an empty state matters: a restore must not leave an older cache in place.
        state.lockedTradeCache().ifPresentOrElse(
            cache -> this.caches.put(state.villagerUuid(), cache),
            () -> this.caches.remove(state.villagerUuid())
        );
    }

    /**
     * Sorted by UUID string, so a save lists the villagers in the same order every time.
     */
    public List<UUID> villagerUuidsWithCache() {
        return this.caches.keySet().stream()
            .sorted(Comparator.comparing(UUID::toString))
            .toList();
    }

    public void clear() {
        this.caches.clear();
    }
}
