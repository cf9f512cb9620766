/*
 * Checks the network view records directly, without a server. The tests cover which locked offer
 * previews a trade view or a cycle stop may keep, when a browser card allows a trade request, and
 * how zero-based offer metadata becomes the numbers players see. A fixed target and small builders
 * for offers, cycle states and browser entries keep each test focused on the field it checks.
 */
package art.arcane.pepsied.villagerordinance.network.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class NetworkModelRulesTest {
    /**
     * One shared target, because only whether views compare equal matters in these tests.
     */
    private static final VillagerTarget TARGET = new VillagerTarget(
        UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"),
        1,
        new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0)
    );

    @Test
    void lockedPreviewsAreDroppedFromTradeViewsThatMayNotShowThem() {
        OfferSnapshot visible = offer(OfferVisibility.VISIBLE, 0);
        OfferSnapshot locked = offer(OfferVisibility.LOCKED, 1);
        // Locked offers are allowed here, so visibleOffers and lockedOffers just split the list by
        // each offer's visibility. Sanitizing has nothing to drop and returns the same instance.
        TradeViewState allowed = new TradeViewState(TARGET, List.of(locked, visible), 1, true, true);

        assertEquals(List.of(visible), allowed.visibleOffers());
        assertEquals(List.of(locked), allowed.lockedOffers());
        assertFalse(allowed.pickupActionEnabled());
        assertSame(allowed, allowed.sanitizeLockedOfferVisibility());

        // The six-argument form with false in the fourth place makes sanitizing drop the locked
        // preview and keep every other field equal.
        TradeViewState hidden = new TradeViewState(TARGET, List.of(visible, locked), 1, false, true, true);
        assertEquals(new TradeViewState(TARGET, List.of(visible), 1, false, true, true), hidden.sanitizeLockedOfferVisibility());
    }

    @Test
    void lockedMatchStopsBecomeHiddenWithoutRowWhenLockedTradesAreHidden() {
        CycleViewState.CycleStopState lockedStop = new CycleViewState.CycleStopState(
            CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER,
            "Matching locked offer preview found in tier 3.",
            new CycleViewState.MatchSnapshot(true, 4, 3, 0)
        );
        // A cycle that stopped on a locked preview in tier 3.
        CycleViewState stopped = cycle(lockedStop);

        // When locked trades may be shown, the state comes back unchanged.
        assertSame(stopped, stopped.sanitizeLockedOfferVisibility(true));
        // When they are hidden, the stop becomes a hidden-offer match with no match data and a
        // message that names no tier.
        CycleViewState.CycleStopState hidden = stopped.sanitizeLockedOfferVisibility(false).lastStop();
        assertEquals(CycleViewState.CycleStopReason.MATCHED_HIDDEN_OFFER, hidden.reason());
        assertNull(hidden.match());
        assertFalse(hidden.uiMessage().contains("tier 3"));
        // The original stop keeps its match, where zero-based row 4 is row 5 to players.
        assertEquals(5, lockedStop.match().userFacingTradeRow());

        CycleViewState visibleStop = cycle(new CycleViewState.CycleStopState(
            CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER, "Row 1", new CycleViewState.MatchSnapshot(false, 0, 1, 0)));
        // Only locked-offer stops are rewritten. A visible match and a cycle that never stopped
        // both come back as the same instance.
        assertSame(visibleStop, visibleStop.sanitizeLockedOfferVisibility(false));
        CycleViewState neverStopped = cycle(null);
        assertSame(neverStopped, neverStopped.sanitizeLockedOfferVisibility(false));
    }

    @Test
    void browserCardsOfferATradeOnlyWhenTheVillagerCanBeReached() {
        List<OfferSnapshot> offers = List.of(offer(OfferVisibility.VISIBLE, 0));
        // The flags are busy, remote disabled, pathfind, stuck fallback and en route, in that
        // order. A request needs trades and no busy or en-route villager. A remote-disabled
        // villager also needs pathfinding or the stuck fallback.
        assertTrue(entry(false, false, false, false, false, offers).canRequestTradeAction());
        assertFalse(entry(true, false, false, false, false, offers).canRequestTradeAction(), "busy");
        assertFalse(entry(false, false, false, false, true, offers).canRequestTradeAction(), "already walking over");
        assertFalse(entry(false, false, false, false, false, List.of()).canRequestTradeAction(), "no trades");
        assertFalse(entry(false, true, false, false, false, offers).canRequestTradeAction(), "view only");
        assertTrue(entry(false, true, true, false, false, offers).canRequestTradeAction(), "call over");
        assertTrue(entry(false, true, false, true, false, offers).canRequestTradeAction(), "stuck fallback");
    }

    @Test
    void offerRowsAreCountedFromOneForPlayers() {
        // Row 4 and slot 0 are zero-based, so players see row 5 and slot 1, while tier 3 is shown
        // as stored.
        OfferMeta meta = new OfferMeta(OfferVisibility.LOCKED, 4, 3, 0);
        assertEquals(5, meta.userFacingTradeRow());
        assertEquals(3, meta.userFacingTier());
        assertEquals(1, meta.userFacingSlotInTier());
        OfferSnapshot locked = offer(OfferVisibility.LOCKED, 4);
        assertTrue(locked.isLocked());
        // withVisibility changes only the visibility and keeps the helper's row 4, tier 1 and slot
        // 0.
        assertEquals(new OfferMeta(OfferVisibility.VISIBLE, 4, 1, 0), locked.withVisibility(OfferVisibility.VISIBLE).meta());
    }

    private static CycleViewState cycle(CycleViewState.CycleStopState lastStop) {
        return new CycleViewState(TARGET, false, 3, 60L, 20, false, 1, 100, 6000L, CycleViewState.CycleStatus.IDLE, false,
            lastStop, CycleViewState.NearestMatchProgress.empty(true));
    }

    private static VillageTradeBrowserEntry entry(boolean busy, boolean remoteDisabled, boolean pathfind, boolean stuckAllowed,
                                                  boolean enRoute, List<OfferSnapshot> offers) {
        return new VillageTradeBrowserEntry(TARGET, "Villager", "minecraft:farmer", 1, 10, busy, remoteDisabled, pathfind,
            stuckAllowed, false, enRoute, offers);
    }

    private static OfferSnapshot offer(OfferVisibility visibility, int row) {
        // Only visibility and row vary, so two built offers differ only in those fields.
        ItemStackSnapshot emerald = new ItemStackSnapshot("minecraft:emerald", 1, false);
        return new OfferSnapshot(new OfferMeta(visibility, row, 1, 0), emerald, emerald,
            new ItemStackSnapshot("minecraft:air", 0, true), List.of(), 1, false, 0);
    }
}
