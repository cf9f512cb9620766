/*
 * Tests ForcedRestockService.apply, which decides whether to restock a villager the game would not
 * restock itself and reports a Status. The service keeps per-villager restock records between
 * calls, so the first test's sequence of ticks depends on its order, and reset clears those
 * records. The request also carries the game's own restock count and last restock tick inside
 * VillagerTradeRuntimeState, and the service counts these alongside its own.
 */
package art.arcane.pepsied.villagerordinance.trade.restock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockResult.Status;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.List;
import java.util.UUID;
import org.junit.jupiter.api.Test;

class ForcedRestockServiceTest {
    private static final UUID VILLAGER = new UUID(1L, 2L);
    private static final VillagerTarget TARGET =
            new VillagerTarget(VILLAGER, 7, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0));
    /**
     * The second offer is the exhausted one, since a state holding only the first gives
     * NOTHING_EXHAUSTED. The trailing 0 and 0L are the game's own restock count and last restock
     * tick, as the later cases that change them show.
     */
    private static final VillagerTradeRuntimeState SOLD_OUT = VillagerTradeRuntimeState.create(
            List.of(new TradeOfferRuntimeState(0, 3, 16, 0, false), new TradeOfferRuntimeState(1, 12, 12, 0, false)), 0, 0L);
    /**
     * Policy values: enabled, no workstation required, a 2400-tick interval, and at most 2
     * restocks per day.
     */
    private static final ForcedRestockPolicy POLICY = new ForcedRestockPolicy(true, false, 2400, 2);

    private final ForcedRestockService service = new ForcedRestockService();

    /** A villager without a workstation, which the game would never restock. */
    private static ForcedRestockRequest request(long gameTick, VillagerTradeRuntimeState tradeState) {
        // The flag pattern false, true, false, false, false is the one the service restocks. With
        // all five true, the result is VANILLA_WILL_RESTOCK instead.
        return new ForcedRestockRequest(TARGET, new UUID(0L, 0L), "minecraft:farmer", gameTick, gameTick,
                false, true, false, false, false, tradeState);
    }

    private Status decide(long gameTick, ForcedRestockPolicy policy) {
        return service.apply(request(gameTick, SOLD_OUT), policy).status();
    }

    @Test
    void restocksAVillagerWithoutWorkstationWithinItsIntervalAndDailyLimit() {
        ForcedRestockResult first = service.apply(request(1000L, SOLD_OUT), POLICY);
        assertEquals(new ForcedRestockResult(true, Status.APPLIED), first);

        // 1000 + 2400 = 3400, so tick 3399 is one short of the interval and tick 3400 is the first
        // tick allowed.
        assertEquals(Status.COOLDOWN, decide(3399L, POLICY));
        assertEquals(Status.APPLIED, decide(3400L, POLICY));
        // Tick 5800 is a full interval after 3400, but the two restocks already made this day
        // reach the limit of 2.
        assertEquals(Status.DAILY_LIMIT_REACHED, decide(5800L, POLICY));
        // A new day (overworld clock 24000) starts a fresh count.
        assertEquals(Status.APPLIED, decide(24000L, POLICY));
        // So does a reset, as on a profession change; the game's own last restock still counts.
        service.reset(VILLAGER);
        // After reset only the game's own record remains. Its restock at 24000 is 100 ticks back,
        // inside the 2400 interval, so the result is COOLDOWN even though the count of 1 is below
        // the limit.
        assertEquals(Status.COOLDOWN, service.apply(request(24100L, VillagerTradeRuntimeState.create(SOLD_OUT.offers(), 1, 24000L)), POLICY).status());
    }

    @Test
    void refusesWhatThePolicyOrTheGameAlreadyCovers() {
        assertEquals(Status.DISABLED, decide(1000L, new ForcedRestockPolicy(false, false, 2400, 2)));
        // Requiring a workstation refuses this villager, which has none.
        assertEquals(Status.NO_MATCHING_WORKSTATION, decide(1000L, new ForcedRestockPolicy(true, true, 2400, 2)));
        VillagerTradeRuntimeState inStock = VillagerTradeRuntimeState.create(List.of(new TradeOfferRuntimeState(0, 3, 16, 0, false)), 0, 0L);
        assertEquals(Status.NOTHING_EXHAUSTED, service.apply(request(1000L, inStock), POLICY).status());
        // The game's own count of 2 already fills the daily limit of 2, although the service
        // itself never restocked this villager.
        assertEquals(Status.DAILY_LIMIT_REACHED,
                service.apply(request(1000L, VillagerTradeRuntimeState.create(SOLD_OUT.offers(), 2, 0L)), POLICY).status());

        ForcedRestockRequest working = new ForcedRestockRequest(TARGET, new UUID(0L, 0L), "minecraft:farmer", 1000L, 1000L,
                true, true, true, true, true, SOLD_OUT);
        // With every flag set, the game restocks this villager itself, so the service leaves it to
        // the game.
        assertEquals(Status.VANILLA_WILL_RESTOCK, service.apply(working, new ForcedRestockPolicy(true, true, 2400, 2)).status());
    }
}
