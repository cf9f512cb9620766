package art.arcane.pepsied.villagerordinance.reroll;

import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides whether a manual reroll may go ahead; the caller rerolls the villager when it may.
 * Whether a villager that has traded may be rerolled is checked by the caller before this.
 */
public final class ManualRerollService {
    private final LockedTradeCacheService lockedTradeCacheService;
    private final TradeViewSyncService tradeViewSyncService;
    /**
     * The game tick of each villager's last allowed reroll. Refused attempts leave it unchanged,
     * and only reset and clear remove entries.
     */
    private final Map<UUID, Long> lastRerollGameTicks = new ConcurrentHashMap<>();

    public ManualRerollService(LockedTradeCacheService lockedTradeCacheService, TradeViewSyncService tradeViewSyncService) {
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        this.tradeViewSyncService = Objects.requireNonNull(tradeViewSyncService, "tradeViewSyncService");
    }

    /**
     * Refused when the policy turns rerolls off, the villager has no offers, or the villager was
     * rerolled less than the policy's cooldown ago. An allowed reroll starts the cooldown.
     */
    public ManualRerollResult attempt(ManualRerollRequest request, ManualRerollPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        // Built before any check, so every result carries it. Only the request's unlocked offers
        // are passed as visible, and the management action is off.
        TradeViewState tradeViewState = this.tradeViewSyncService.buildTradeViewState(
            request.target(),
            request.previewedOffers().stream().filter(offer -> !offer.isLocked()).toList(),
            request.lockedTradeVisibilityAllowed(),
            false,
            this.lockedTradeCacheService
        );
        if (!policy.enabled()) {
            return new ManualRerollResult(false, "Manual rerolls are disabled on this server.", tradeViewState);
        }
        // Locked preview rows don't count; a villager with only locked rows has nothing to reroll.
        if (tradeViewState.unlockedOfferCount() == 0) {
            return new ManualRerollResult(false, "This villager has no trades to reroll.", tradeViewState);
        }
        UUID villagerUuid = request.target().villagerUuid();
        Long lastRerollGameTick = this.lastRerollGameTicks.get(villagerUuid);
        if (lastRerollGameTick != null) {
            // Example: a last reroll at tick 1000 with a 200-tick cooldown leaves 50 ticks at tick
            // 1150 and 0 at tick 1200, when a reroll is allowed again. With cooldown 0, any tick
            // at or after the last one is allowed.
            long remainingTicks = lastRerollGameTick + policy.cooldownTicks() - request.gameTick();
            if (remainingTicks > 0) {
                return new ManualRerollResult(
                    false,
                    "Reroll is on cooldown for " + remainingTicks + " more ticks.",
                    tradeViewState
                );
            }
        }
        // Only an allowed reroll starts the cooldown; put overwrites the previous tick.
        this.lastRerollGameTicks.put(villagerUuid, request.gameTick());
        return new ManualRerollResult(true, "Rerolled the villager's trades.", tradeViewState);
    }

    public void reset(UUID villagerUuid) {
        this.lastRerollGameTicks.remove(Objects.requireNonNull(villagerUuid, "villagerUuid"));
    }

    public void clear() {
        this.lastRerollGameTicks.clear();
    }
}
