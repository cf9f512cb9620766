package art.arcane.pepsied.villagerordinance.villager.reset;

import art.arcane.pepsied.villagerordinance.cycle.CycleSessionManager;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheInvalidationReason;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesService;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockService;

import java.util.Objects;
import java.util.UUID;

/**
 * Decides detrain requests. On a detrain it drops what the server keeps for the villager's old
 * profession (locked-trade cache, auto-cycle session, trade bookkeeping) and answers with the
 * detrained state; the caller writes that state onto the villager.
 */
public final class VillagerResetService {
    private final LockedTradeCacheService lockedTradeCacheService;
    private final CycleSessionManager cycleSessionManager;
    private final InfiniteTradesService infiniteTradesService;
    private final ForcedRestockService forcedRestockService;

    public VillagerResetService(
            LockedTradeCacheService lockedTradeCacheService,
            CycleSessionManager cycleSessionManager,
            InfiniteTradesService infiniteTradesService,
            ForcedRestockService forcedRestockService
    ) {
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        this.cycleSessionManager = Objects.requireNonNull(cycleSessionManager, "cycleSessionManager");
        this.infiniteTradesService = Objects.requireNonNull(infiniteTradesService, "infiniteTradesService");
        this.forcedRestockService = Objects.requireNonNull(forcedRestockService, "forcedRestockService");
    }

    public DetrainResult applyDetrain(DetrainRequest request, DetrainPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        VillagerDetrainState state = request.villagerState();
        if (!policy.enabled()) {
            return new DetrainResult(DetrainStatus.DISABLED, state);
        }
        // An unemployed villager has nothing to detrain, so nothing is reset and the state comes
        // back unchanged.
        if (state.unemployed()) {
            return new DetrainResult(DetrainStatus.ALREADY_UNEMPLOYED, state);
        }
        // A nitwit cannot take a job, so taking its profession away would make a new worker.
        if (state.nitwit()) {
            return new DetrainResult(DetrainStatus.NITWIT, state);
        }

        // Server-side state is dropped only after every refusal check, so a refused request leaves
        // the caches and sessions alone.
        UUID villagerUuid = request.target().villagerUuid();
        // Offers cached for the old profession must not come back for the next one.
        lockedTradeCacheService.invalidate(villagerUuid, LockedTradeCacheInvalidationReason.PROFESSION_CHANGED);
        cycleSessionManager.reset(villagerUuid);
        // Holds nothing per villager, but is reset like the other trade services.
        infiniteTradesService.resetVillager(villagerUuid);
        // Clears the forced-restock cooldown and daily count, so the next profession starts with
        // none.
        forcedRestockService.reset(villagerUuid);
        // The caller writes this state; nothing here touches the villager itself.
        return new DetrainResult(DetrainStatus.APPLIED, state.detrained());
    }
}
