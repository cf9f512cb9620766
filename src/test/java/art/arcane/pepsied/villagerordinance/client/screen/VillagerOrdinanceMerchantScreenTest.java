/*
 * Checks that the mod's trade screen replaces the vanilla one and shows the synced offers, with
 * locked tiers added as out-of-stock rows. It also checks that the "VO" overlay opens and closes,
 * and that the overlay's buttons send their requests: cycle start and stop, reroll, rollback and
 * Shift-clear, POI rescan, detrain behind a confirmation, and pickup. Each request is followed by
 * a tick or a message check, and the result is read back from the state synced for the villager.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillagerOrdinanceMerchantScreenTest {
    private static final String KEY = "screen.villager_ordinance.";

    @TempDir
    Path directory;

    /**
     * Clears the static server runtime after each test so state does not carry over between tests.
     */
    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theTradeScreenIsReplacedByOneShowingTheOffersAndInertLockedTiersWhoseOverlayToggles() {
        StandInClient client = new StandInClient(this.directory);
        Villager librarian = client.librarian();
        client.use(librarian);
        // Right after the use the vanilla screen is still open; the mod's screen only replaces it
        // on the following tick.
        assertEquals(MerchantScreen.class, client.minecraft.screen.getClass());

        client.tick();
        assertTrue(client.shown().contains("Next: 10 XP"));
        VillagerOrdinanceMerchantScreen screen = assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
        TradeViewState view = client.synced(librarian).tradeViewState();
        MerchantOffers shown = screen.getMenu().getOffers();
        assertEquals(view.offers().size(), shown.size());
        // The first two rows are the librarian's real offers and the eight after them are
        // locked-tier previews, marked out of stock so they cannot be traded.
        assertEquals(List.of(false, false, true, true, true, true, true, true, true, true), shown.stream().map(MerchantOffer::isOutOfStock).toList());
        // The first shown result item must carry the same item id as the first synced offer.
        assertEquals(view.offers().get(0).sellItem().itemId(), BuiltInRegistries.ITEM.getKey(shown.get(0).getResult().getItem()).toString());
        // Seven rows show; only the two rows of real offers can be clicked.
        assertEquals(List.of("", "", "VO"), client.labels());
        assertFalse(client.shown().contains("Villager Ordinance"));

        client.click("VO");
        assertTrue(client.shown().containsAll(List.of("Villager Ordinance", "Profile: Default", "Villager Info")));
        assertTrue(client.labels().containsAll(List.of(KEY + "reroll", KEY + "start_cycle", KEY + "detrain", KEY + "pickup_short", KEY + "inventory_short")));
        // "X" closes the overlay, which brings the labels back to the same three as before it
        // opened.
        client.click("X");
        assertFalse(client.shown().contains("Villager Ordinance"));
        assertEquals(List.of("", "", "VO"), client.labels());
    }

    @Test
    void cycleRerollAndRollbackSendTheirRequestsAndShowWhatTheServerAnswers() {
        StandInClient client = new StandInClient(this.directory);
        // Every offer set meets one of the two filters, so the first one seen is the best.
        client.useProfile("Sell Item is filled", "Sell Item = minecraft:barrier");
        Villager librarian = client.librarian();
        client.use(librarian);
        client.tick();
        client.click("VO");
        // The offers visible before cycling are kept so the rollback below can be checked against
        // them.
        List<OfferSnapshot> best = client.synced(librarian).tradeViewState().visibleOffers();

        client.click(KEY + "start_cycle");
        // The tick lets the server start the cycle and sync back its active state, after which the
        // button shows as Stop.
        client.tick();
        assertTrue(client.synced(librarian).cycleViewState().active());
        assertTrue(client.labels().contains(KEY + "stop_cycle"));
        client.click(KEY + "stop_cycle");
        client.tick();
        CycleViewState stopped = client.synced(librarian).cycleViewState();
        assertFalse(stopped.active());
        assertNotNull(stopped.lastStop());
        // Stopping the cycle leaves a stored nearest match, which is what makes the rollback below
        // possible.
        assertTrue(stopped.nearestMatch().rollbackAvailable());
        assertTrue(client.labels().contains(KEY + "start_cycle"));

        client.click(KEY + "reroll");
        assertEquals("Rerolled the villager's trades.", client.lastMessage());
        // After a reroll the synced visible offers must list the same sell items, in the same
        // order, as the villager's actual offers on the server.
        assertEquals(
            librarian.getOffers().stream().map(offer -> BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).toString()).toList(),
            client.synced(librarian).tradeViewState().visibleOffers().stream().map(offer -> offer.sellItem().itemId()).toList()
        );

        // The tick syncs the rerolled state before rollback is clicked.
        client.tick();
        client.click(KEY + "rollback");
        assertEquals("Rolled back to the best stored nearest match.", client.lastMessage());
        // Rollback restores exactly the offers captured before the cycle.
        assertEquals(best, client.synced(librarian).tradeViewState().visibleOffers());

        // Holding Shift turns Rollback into Clear, which forgets the stored offers.
        KeyEvent shift = new KeyEvent(GLFW.GLFW_KEY_LEFT_SHIFT, 0, GLFW.GLFW_MOD_SHIFT);
        // Shift is pressed before the click and released after it, because the button reads the
        // modifier when it is clicked.
        client.minecraft.keyboardHandler.keyPress(GLFW.GLFW_PRESS, shift);
        client.click(KEY + "clear_rollback");
        client.minecraft.keyboardHandler.keyPress(GLFW.GLFW_RELEASE, shift);
        assertEquals("Cleared the stored nearest-match rollback.", client.lastMessage());
        assertFalse(client.synced(librarian).cycleViewState().nearestMatch().candidateStored());
    }

    @Test
    void infoPoiActionsDetrainAfterItsConfirmationAndPickupSendTheirRequests() {
        StandInClient client = new StandInClient(this.directory);
        Villager librarian = client.librarian();
        client.use(librarian);
        client.tick();
        client.click("VO");

        // Hiding info and showing POI swaps the panels, and the tick fetches the POI state from
        // the server.
        client.click(KEY + "hide_info");
        client.click(KEY + "show_poi");
        client.tick();
        List<String> shown = client.shown();
        assertFalse(shown.contains("Villager Info"));
        assertTrue(shown.containsAll(List.of("POI Debug", "Job Site: Missing")));
        // One Rescan or Recheck button is drawn for each action the server reports as available.
        assertEquals(client.synced(librarian).poiDebugState().availableActions().size(), client.labels().stream().filter(label -> label.equals("Rescan") || label.equals("Recheck")).count());
        client.click("Rescan");
        assertEquals("POI rescan applied.", client.lastMessage());

        client.click(KEY + "detrain");
        // Detrain does not act at once; it first opens a confirmation screen, and only Yes sends
        // the request.
        assertInstanceOf(ConfirmScreen.class, client.minecraft.screen);
        client.click(KEY + "detrain_confirm_yes");
        assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
        // After detraining, the villager has no profession and the synced offer list is empty.
        assertTrue(librarian.getVillagerData().profession().is(VillagerProfession.NONE));
        assertTrue(client.synced(librarian).tradeViewState().offers().isEmpty());

        client.click(KEY + "pickup_short");
        // Pickup removes the villager from the world and puts the picked-villager item in the
        // server player's main hand.
        assertTrue(librarian.isRemoved());
        assertEquals("villager_ordinance:picked_villager", BuiltInRegistries.ITEM.getKey(client.serverPlayer.getMainHandItem().getItem()).toString());
    }
}
