/*
 * Drives the auto-cycle session manager by hand, passing game ticks, offer lists and trade views
 * to start, tick and stop, and checks the results it returns. A session is started for one
 * villager with a condition tree and asks for a reroll once its tick delay has passed. It is then
 * ticked again in the same game tick with the rerolled offers. It stops when an offer matches,
 * when its reroll limit is reached, on a stop request, or when the tick context reports a closed
 * screen or a missing villager. A stopped session leaves a last known state, and a resumed start
 * carries its counters over.
 */
package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionGroup;
import art.arcane.pepsied.villagerordinance.condition.ConditionMatcher;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;
import art.arcane.pepsied.villagerordinance.condition.ConditionTreeCodec;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CycleSessionManagerTest {
    /**
     * The same villager is used by every test, and the manager's session lookups go by its UUID.
     */
    private static final VillagerTarget VILLAGER = new VillagerTarget(
        UUID.fromString("00000000-0000-0000-0000-00000000000a"),
        7,
        new VillagerTarget.WorldPosition("minecraft:overworld", 1, 64, 2)
    );
    private static final UUID OWNER = UUID.fromString("00000000-0000-0000-0000-00000000000b");
    private static final String LIBRARIAN = "minecraft:librarian";
    /**
     * As the tests below show, the second and third values act as a tick delay of 20 and a reroll
     * limit of 2.
     */
    private static final AutoCyclePolicy POLICY = new AutoCyclePolicy(true, 20, 2, 6000L, false, 1);
    /**
     * The condition matches an offer whose sold item is an emerald, so a row selling paper never
     * matches.
     */
    private static final ConditionNode WANTS_EMERALD_SALE = new ConditionGroup(
        ConditionOperator.AND,
        false,
        List.of(new ConditionMatcher(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, false, false, List.of("minecraft:emerald")))
    );

    /**
     * JUnit makes a fresh test instance per test method, so each test gets its own manager and
     * sessions never carry over between tests.
     */
    private final CycleSessionManager manager = new CycleSessionManager(
        new CycleEvaluator(),
        new LockedTradeCacheService(),
        new TradeViewSyncService()
    );

    @Test
    void rerollsOnItsDelayAndStopsWhenARerolledOfferMatches() {
        AutoCyclePolicy serverDefaults = AutoCyclePolicy.fromGameplay(ServerConfigModel.defaults().gameplay());
        // The server defaults yield the same delay of 20 that the request asks for.
        CycleResult started = manager.start(request(100L, List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper")), false), serverDefaults);
        assertEquals(CycleResultStatus.STARTED, started.status());
        assertEquals(20, started.cycleViewState().tickDelay());
        assertTrue(manager.activeSessionFor(VILLAGER.villagerUuid()).isPresent());

        // Nothing is due before tickDelay ticks have passed since the start.
        assertFalse(tick(119L, List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper"))).rerollRequested());
        // The session started at 100 with a delay of 20, so the first reroll falls due at 120.
        CycleResult due = tick(120L, List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper")));
        assertEquals(CycleResultStatus.RUNNING, due.status());
        assertTrue(due.rerollRequested());

        // The runtime rerolled and ticks again in the same game tick with the new offers.
        CycleResult matched = tick(120L, List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper"), offer(1, OfferVisibility.VISIBLE, "minecraft:emerald")));
        assertEquals(CycleResultStatus.STOPPED, matched.status());
        assertTrue(matched.stopStateChanged());
        CycleViewState.CycleStopState stop = matched.cycleViewState().lastStop();
        assertEquals(CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER, stop.reason());
        // Rows are counted from zero, so the emerald at row index 1 is reported as row 2. Its
        // snapshot holds false, 1, then 1 / 2 + 1 = 1 and 1 % 2 = 1.
        assertEquals("Matching offer found in row 2.", stop.uiMessage());
        assertEquals(new CycleViewState.MatchSnapshot(false, 1, 1, 1), stop.match());
        assertEquals(1, matched.cycleViewState().rerollsUsed());
        // One reroll was used, and 120 − 100 = 20 ticks have elapsed.
        assertEquals(20L, matched.cycleViewState().elapsedTicks());
        // The active session is gone, but its final view state stays available by villager UUID.
        assertTrue(manager.activeSessionFor(VILLAGER.villagerUuid()).isEmpty());
        assertEquals(matched.cycleViewState(), manager.lastKnownStateFor(VILLAGER.villagerUuid()).orElseThrow());
    }

    @Test
    void aMatchNeedingALockedRowNamesItOnlyWhereLockedTradesMayBeShown() {
        List<OfferSnapshot> offers = List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper"), offer(3, OfferVisibility.LOCKED, "minecraft:emerald"));
        CycleEvaluator evaluator = new CycleEvaluator();

        // With the third argument true, the locked emerald row counts as a locked match with a
        // snapshot from row 3: true, 3, 3 / 2 + 1 = 2 and 3 % 2 = 1. With false, the same match is
        // reported as hidden and carries no snapshot.
        CycleViewState.CycleStopState locked = evaluator.evaluate(offers, WANTS_EMERALD_SALE, true).orElseThrow();
        assertEquals(CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER, locked.reason());
        assertEquals(new CycleViewState.MatchSnapshot(true, 3, 2, 1), locked.match());
        CycleViewState.CycleStopState hidden = evaluator.evaluate(offers, WANTS_EMERALD_SALE, false).orElseThrow();
        assertEquals(CycleViewState.CycleStopReason.MATCHED_HIDDEN_OFFER, hidden.reason());
        assertNull(hidden.match());

        // Offers that already match at the start end the cycle before it runs.
        CycleResult started = start(0L, offers);
        assertEquals(CycleResultStatus.STOPPED, started.status());
        assertEquals(CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER, started.cycleViewState().lastStop().reason());
        // The trade view that comes with the stop keeps only the visible paper row.
        assertEquals(List.of(offers.get(0)), started.tradeViewState().offers());
    }

    @Test
    void stopsAtTheRerollLimitAndAResumeCarriesTheCountersOver() {
        // Under POLICY, a session started at tick 0 has its first reroll due at tick 20.
        start(0L, List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper")));
        List<OfferSnapshot> paper = List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper"));
        assertTrue(tick(20L, paper).rerollRequested());
        // The burst goes on in the same tick; the second applied reroll reaches the limit of 2.
        assertTrue(tick(20L, paper).rerollRequested());
        // After two applied rerolls the limit is reached, so this call stops instead of asking for
        // a third. The stop counts as an invalidated session and the view returns to IDLE.
        CycleResult limited = tick(20L, paper);

        assertEquals(CycleResultStatus.STOPPED, limited.status());
        assertEquals(CycleViewState.CycleStopReason.SESSION_INVALIDATED, limited.cycleViewState().lastStop().reason());
        assertEquals("Auto-cycle stopped after 2 rerolls without a match.", limited.cycleViewState().lastStop().uiMessage());
        assertFalse(limited.rerollRequested());
        assertEquals(CycleViewState.CycleStatus.IDLE, limited.cycleViewState().status());

        // Resuming with a limit of 3 keeps the 2 rerolls and 20 elapsed ticks of the stopped
        // session, leaving room for one more.
        CycleResult resumed = manager.start(request(30L, paper, true), new AutoCyclePolicy(true, 20, 3, 6000L, false, 1));
        assertEquals(CycleResultStatus.STARTED, resumed.status());
        assertEquals(2, resumed.cycleViewState().rerollsUsed());
        assertEquals(20L, resumed.cycleViewState().elapsedTicks());
    }

    @Test
    void stopRequestsRecordTheirReasonAndOtherStopsFollowTheTickContext() {
        List<OfferSnapshot> paper = List.of(offer(0, OfferVisibility.VISIBLE, "minecraft:paper"));
        start(0L, paper);
        // A plain stop request records an invalidated session with the generic message and no
        // match. Stopping again finds no session and reports INACTIVE.
        CycleResult stopped = manager.stop(CycleStopRequest.create(VILLAGER, 5L, "minecraft:unknown", 0, List.of(), true));
        assertEquals(CycleResultStatus.STOPPED, stopped.status());
        assertEquals(new CycleViewState.CycleStopState(CycleViewState.CycleStopReason.SESSION_INVALIDATED, "Auto-cycle stopped.", null),
            stopped.cycleViewState().lastStop());
        assertEquals(CycleResultStatus.INACTIVE, manager.stop(CycleStopRequest.create(VILLAGER, 6L, LIBRARIAN, 1, paper, true)).status());

        // A stop in the middle of a burst comes before the requested reroll was applied.
        start(10L, paper);
        assertTrue(tick(30L, paper).rerollRequested());
        CycleResult traded = manager.stopWithReason(
            CycleStopRequest.create(VILLAGER, 30L, LIBRARIAN, 1, paper, true),
            new CycleViewState.CycleStopState(CycleViewState.CycleStopReason.SESSION_INVALIDATED, "traded", null),
            "traded"
        );
        assertEquals("traded", traded.cycleViewState().lastStop().uiMessage());
        // The reroll asked for at tick 30 had not yet been seen applied, so none is counted.
        assertEquals(0, traded.cycleViewState().rerollsUsed());

        start(20L, paper);
        // This context differs from the tick helper only in its last flag, and the session stops
        // as GUI_CLOSED.
        CycleResult closed = manager.tick(CycleTickContext.create(VILLAGER, 21L, LIBRARIAN, 1, paper, true, true, true, true, false), view(paper));
        assertEquals(CycleViewState.CycleStopReason.GUI_CLOSED, closed.cycleViewState().lastStop().reason());
        start(30L, paper);
        // An unknown profession, no offers and two flags turned off make the stop report the
        // villager as unavailable.
        CycleResult unloaded = manager.tick(CycleTickContext.create(VILLAGER, 31L, "minecraft:unknown", 0, List.of(), true, true, false, false, true), view(List.of()));
        assertEquals("Auto-cycle stopped because the villager is no longer available.", unloaded.cycleViewState().lastStop().uiMessage());

        // Settings of 20, 0 and 1L make start throw instead of starting a session.
        assertThrows(RuntimeException.class, () -> manager.start(
            CycleStartRequest.create(VILLAGER, OWNER, ConditionTreeCodec.toPayload(WANTS_EMERALD_SALE), new CycleSettings(20, 0, 1L), false, 0L, LIBRARIAN, 1, paper, true),
            POLICY
        ));
    }

    private CycleResult start(long gameTick, List<OfferSnapshot> offers) {
        // Starts a fresh, non-resumed session under POLICY.
        return manager.start(request(gameTick, offers, false), POLICY);
    }

    private CycleResult tick(long gameTick, List<OfferSnapshot> offers) {
        // Every flag in the context is true, the case in which the session keeps running, and the
        // view is built from the same offers.
        return manager.tick(CycleTickContext.create(VILLAGER, gameTick, LIBRARIAN, 1, offers, true, true, true, true, true), view(offers));
    }

    private static CycleStartRequest request(long gameTick, List<OfferSnapshot> offers, boolean resume) {
        // The request sets no cap of its own, Integer.MAX_VALUE and Long.MAX_VALUE, so the limits
        // seen in the tests come from the policy passed to start.
        return CycleStartRequest.create(
            VILLAGER,
            OWNER,
            ConditionTreeCodec.toPayload(WANTS_EMERALD_SALE),
            new CycleSettings(20, Integer.MAX_VALUE, Long.MAX_VALUE),
            resume,
            gameTick,
            LIBRARIAN,
            1,
            offers,
            true
        );
    }

    private static TradeViewState view(List<OfferSnapshot> offers) {
        // The offer count is taken from the same list, so the view's count and offers always
        // agree.
        return new TradeViewState(VILLAGER, offers, offers.size(), true, true);
    }

    /**
     * Builds an offer selling one of the given item for four emeralds with no second cost. The
     * meta takes the row, row / 2 + 1 and row % 2, so row 3 gives 3, 2 and 1.
     */
    static OfferSnapshot offer(int row, OfferVisibility visibility, String sellItemId) {
        return new OfferSnapshot(
            new OfferMeta(visibility, row, row / 2 + 1, row % 2),
            new ItemStackSnapshot(sellItemId, 1, false),
            new ItemStackSnapshot("minecraft:emerald", 4, false),
            new ItemStackSnapshot("minecraft:air", 0, true),
            List.of(),
            4,
            false,
            1
        );
    }
}
