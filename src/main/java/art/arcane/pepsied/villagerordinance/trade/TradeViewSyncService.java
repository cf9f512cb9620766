/*
 * Three overloads chain into each other: the first fixes pickupActionEnabled to false, the second
 * looks up the villager's cache in the service by its UUID, and the third assembles the view. The
 * view's row list is the given visible offers in their given order, followed by the cache's locked
 * rows in row order. Its unlocked count covers the given visible offers alone, and
 * ManualRerollService reads that count to refuse a reroll when it is 0.
 */
package art.arcane.pepsied.villagerordinance.trade;

import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Builds the trade view a client shows: the villager's visible offers first, then the locked rows
 * of its trade preview when locked trades may be shown.
 */
public final class TradeViewSyncService {

    public TradeViewState buildTradeViewState(
        VillagerTarget target,
        List<OfferSnapshot> visibleOffers,
        boolean lockedTradeVisibilityAllowed,
        boolean managementActionEnabled,
        LockedTradeCacheService lockedTradeCacheService
    ) {
        return this.buildTradeViewState(
            target,
            visibleOffers,
            lockedTradeVisibilityAllowed,
            managementActionEnabled,
            false,
            lockedTradeCacheService
        );
    }

    public TradeViewState buildTradeViewState(
        VillagerTarget target,
        List<OfferSnapshot> visibleOffers,
        boolean lockedTradeVisibilityAllowed,
        boolean managementActionEnabled,
        boolean pickupActionEnabled,
        LockedTradeCacheService lockedTradeCacheService
    ) {
        Objects.requireNonNull(target, "target");
        // visibleOffers is checked in the overload this one calls.
        Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        return this.buildTradeViewState(
            target,
            visibleOffers,
            lockedTradeVisibilityAllowed,
            managementActionEnabled,
            pickupActionEnabled,
            lockedTradeCacheService.cacheFor(target.villagerUuid())
        );
    }

    public TradeViewState buildTradeViewState(
        VillagerTarget target,
        List<OfferSnapshot> visibleOffers,
        boolean lockedTradeVisibilityAllowed,
        boolean managementActionEnabled,
        boolean pickupActionEnabled,
        Optional<LockedTradeCache> lockedTradeCache
    ) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(visibleOffers, "visibleOffers");
        Objects.requireNonNull(lockedTradeCache, "lockedTradeCache");
        // Copied so adding locked rows never alters the caller's list.
        List<OfferSnapshot> offers = new ArrayList<>(visibleOffers);
        // With visibility off, or with no cache, the view holds only the visible rows; for example
        // 3 visible rows and a cache with 2 locked rows give 5 rows when allowed and 3 when not,
        // with an unlocked count of 3 either way.
        if (lockedTradeVisibilityAllowed) {
            lockedTradeCache.ifPresent(cache -> offers.addAll(cache.lockedOffers()));
        }
        return new TradeViewState(
            target,
            offers,
            visibleOffers.size(),
            lockedTradeVisibilityAllowed,
            managementActionEnabled,
            pickupActionEnabled
        );
    }
}
