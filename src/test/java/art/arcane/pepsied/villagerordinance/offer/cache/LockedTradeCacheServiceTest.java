/*
 * Checks LockedTradeCacheService, which keeps one trade-preview cache per villager UUID. The tests
 * cover building and dropping a cache, restoring it from saved state, and unlocking preview rows
 * as the villager levels. The second test also passes the service to TradeViewSyncService, to
 * check how cached locked rows join the live offers in a trade view.
 */
package art.arcane.pepsied.villagerordinance.offer.cache;

import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockedTradeCacheServiceTest {
    /**
     * Chosen so that FARMER sorts before LIBRARIAN.
     */
    private static final UUID LIBRARIAN = UUID.fromString("00000000-0000-0000-0000-000000000002");
    private static final UUID FARMER = UUID.fromString("00000000-0000-0000-0000-000000000001");

    /**
     * JUnit makes a new test instance for each method, so every test starts with an empty service.
     */
    private final LockedTradeCacheService service = new LockedTradeCacheService();

    @Test
    void aProfessionChangeDropsOnlyThatVillagersPreview() {
        service.rebuildCache(LIBRARIAN, "minecraft:librarian", 1, List.of(offer(0, 1, OfferVisibility.VISIBLE)));
        service.rebuildCache(FARMER, "minecraft:farmer", 1, List.of(offer(0, 1, OfferVisibility.VISIBLE)));
        // Listed in UUID order, not the order the caches were built in.
        assertEquals(List.of(FARMER, LIBRARIAN), service.villagerUuidsWithCache());

        service.invalidate(LIBRARIAN, LockedTradeCacheInvalidationReason.PROFESSION_CHANGED);

        assertTrue(service.cacheFor(LIBRARIAN).isEmpty());
        assertEquals(List.of(FARMER), service.villagerUuidsWithCache());

        // A saved state restores the cache, and a state without one leaves the villager without.
        LockedTradeCache saved = LockedTradeCache.create(LIBRARIAN, "minecraft:cleric", 1, List.of());
        // Restoring replaces the cache with the saved one, even when it names a different
        // profession.
        service.restorePersistentState(new VillagerPersistentState(LIBRARIAN, Optional.of(saved), Optional.empty(), Optional.empty(), List.of()));
        assertEquals(Optional.of(saved), service.cacheFor(LIBRARIAN));
        // A saved state without a cache clears the cache restored just before.
        service.restorePersistentState(new VillagerPersistentState(LIBRARIAN, Optional.empty(), Optional.empty(), Optional.empty(), List.of()));
        assertTrue(service.cacheFor(LIBRARIAN).isEmpty());
    }

    @Test
    void levellingUpUnlocksThePreviewRowsOfTheReachedTiers() {
        OfferSnapshot tierOne = offer(0, 1, OfferVisibility.VISIBLE);
        OfferSnapshot tierTwo = offer(1, 2, OfferVisibility.LOCKED);
        OfferSnapshot tierThree = offer(2, 3, OfferVisibility.LOCKED);
        // The previews are given out of order; the view lists them by row.
        service.rebuildCache(LIBRARIAN, "minecraft:librarian", 1, List.of(tierThree, tierOne, tierTwo));
        VillagerTarget target = new VillagerTarget(LIBRARIAN, 1, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0));

        // With locked offers allowed, the view adds the cached tier 2 and tier 3 previews after
        // the one live offer. With them disallowed, only the live offer remains.
        TradeViewState shown = new TradeViewSyncService().buildTradeViewState(target, List.of(tierOne), true, true, service);
        assertEquals(List.of(tierOne, tierTwo, tierThree), shown.offers());
        assertEquals(List.of(tierOne), new TradeViewSyncService().buildTradeViewState(target, List.of(tierOne), false, true, service).offers());

        // Unlocking to tier 2 makes the tier 2 preview visible and keeps tier 3 locked, so the
        // highest previewed tier stays 3.
        LockedTradeCache unlocked = service.unlockToTier(LIBRARIAN, 2).orElseThrow();
        assertEquals(2, unlocked.highestUnlockedTier());
        assertEquals(List.of(tierOne, tierTwo.withVisibility(OfferVisibility.VISIBLE)), unlocked.visibleOffers());
        assertEquals(3, unlocked.maxPreviewedTier());
        // The unlocked cache also replaces the stored one.
        assertEquals(unlocked, service.cacheFor(LIBRARIAN).orElseThrow());
        // A villager with no cache has nothing to unlock, so the result is empty.
        assertTrue(service.unlockToTier(FARMER, 2).isEmpty());
    }

    private static OfferSnapshot offer(int row, int tier, OfferVisibility visibility) {
        // The costs and the count field grow with the row, so offers in different rows never
        // compare equal.
        return new OfferSnapshot(
            new OfferMeta(visibility, row, tier, 0),
            new ItemStackSnapshot("minecraft:enchanted_book", 1, false),
            new ItemStackSnapshot("minecraft:emerald", 10 + row, false),
            new ItemStackSnapshot("minecraft:book", 1, false),
            List.of(),
            10 + row,
            false,
            5
        );
    }
}
