/*
 * Tests VillagerResetService.applyDetrain, which turns a traded villager back into an unemployed
 * level-one villager. The service shares one LockedTradeCacheService with the test, so the test
 * can seed a cache entry first and check that detraining removes it. The cycle session, infinite
 * trades and forced restock services are passed in as real instances. Refusals are checked for a
 * disabled policy, a villager with no profession and a nitwit.
 */
package art.arcane.pepsied.villagerordinance.villager.reset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.cycle.CycleEvaluator;
import art.arcane.pepsied.villagerordinance.cycle.CycleSessionManager;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesService;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockService;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class VillagerResetServiceTest {
    private static final UUID VILLAGER = new UUID(1L, 2L);
    private static final VillagerTarget TARGET =
            new VillagerTarget(VILLAGER, 7, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0));
    /**
     * Social state that detraining must keep unchanged, as the expected state shows.
     */
    private static final VillagerSocialState SOCIAL = new VillagerSocialState(List.of("00000000-0000-0003-0000-000000000004:trading=5"), 0, 0);

    private final LockedTradeCacheService cacheService = new LockedTradeCacheService();
    /**
     * The same cacheService is given to the reset service and to the cycle session manager, so
     * both work on one cache that the test can inspect.
     */
    private final VillagerResetService service = new VillagerResetService(
            cacheService,
            new CycleSessionManager(new CycleEvaluator(), cacheService, new TradeViewSyncService()),
            new InfiniteTradesService(),
            new ForcedRestockService());

    private static VillagerDetrainState villager(String professionId) {
        VillagerTradeProgressState progress = new VillagerTradeProgressState(
                70, List.of(new TradeOfferRuntimeState(0, 4, 12, 2, false)), 2, 1, 500L, true);
        // Both job site flags start true, and detraining clears them.
        return new VillagerDetrainState(true, professionId, 3, progress, new VillagerJobSiteState(true, true), SOCIAL);
    }

    private DetrainResult detrain(VillagerDetrainState state, boolean enabled) {
        return service.applyDetrain(new DetrainRequest(TARGET, new UUID(3L, 4L), 900L, state), new DetrainPolicy(enabled));
    }

    @Test
    void detrainingATradedVillagerResetsItToAnUnemployedLevelOneVillager() {
        // Seeds a cache entry for this villager under its old profession and level, so its removal
        // can be checked.
        cacheService.rebuildCache(VILLAGER, "minecraft:librarian", 3, List.of());

        DetrainResult result = detrain(villager("minecraft:librarian"), true);

        assertEquals(DetrainStatus.APPLIED, result.status());
        // The profession becomes none, the level 1, the progress untrained and the job site flags
        // false. The leading flag and the social state are kept.
        assertEquals(new VillagerDetrainState(true, "minecraft:none", 1, VillagerTradeProgressState.untrained(),
                new VillagerJobSiteState(false, false), SOCIAL), result.villagerState());
        // The old profession's locked-trade preview no longer applies.
        assertTrue(cacheService.cacheFor(VILLAGER).isEmpty());
    }

    @Test
    void refusesWhenDisabledOrThereIsNoTradeToTakeAway() {
        VillagerDetrainState librarian = villager("minecraft:librarian");
        // When disabled, the result carries the input state unchanged along with the DISABLED
        // status.
        assertEquals(new DetrainResult(DetrainStatus.DISABLED, librarian), detrain(librarian, false));
        // The policy is on here, so these statuses come from the profession alone.
        assertEquals(DetrainStatus.ALREADY_UNEMPLOYED, detrain(villager("minecraft:none"), true).status());
        assertEquals(DetrainStatus.NITWIT, detrain(villager("minecraft:nitwit"), true).status());
    }
}
