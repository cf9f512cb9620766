package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillageTradeBrowserSortMode;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillageTradeBrowserScreenTest {
    /**
     * Widgets show raw translation keys as their labels, so labels are matched by this prefix plus
     * the key's name.
     */
    private static final String KEY = "screen.villager_ordinance.";

    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        // Unbinds the shared overlay key so the B binding set by a test does not carry into later
        // ones.
        VillagerOrdinanceKeyBindings.toggleOverlay().setKey(InputConstants.UNKNOWN);
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theBoundOverlayKeyOpensACardPerVillagerThatSearchSortAndRadiusNarrowAndSortAndRadiusAreSaved() {
        StandInClient client = new StandInClient(this.directory);
        client.librarian().setCustomName(Component.literal("Cid"));
        farmerAt(client, 20.5D);
        // The binding is set before the press, and the screen is checked only after a full tick
        // has run.
        VillagerOrdinanceKeyBindings.toggleOverlay().setKey(InputConstants.Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_B));
        client.key(GLFW.GLFW_KEY_B, 1);
        client.tick();
        assertInstanceOf(VillageTradeBrowserScreen.class, client.minecraft.screen);
        // Both villagers are within the default radius, so each gets a card.
        assertEquals(List.of("Cid", "Bob"), cards(client));

        // Neither name contains farm, so the remaining card matches on something other than the
        // name.
        client.type("farm");
        assertEquals(List.of("Bob"), cards(client));
        // Four backspaces erase the four typed letters and bring both cards back before sorting.
        client.key(GLFW.GLFW_KEY_BACKSPACE, 4);

        // The sort button opens a dropdown of the modes, 18 pixels a row below it; the second is Name.
        AbstractWidget sort = widget(client, KEY + "village_trade_browser_sort");
        client.click(KEY + "village_trade_browser_sort");
        // Two pixels below the button, past the first 18-pixel row, then 9 more to the middle of
        // the second row.
        client.clickAt(sort.getX() + 4, sort.getY() + sort.getHeight() + 2 + 18 + 9);
        assertEquals(List.of("Bob", "Cid"), cards(client));

        AbstractWidget radius = widget(client, KEY + "village_trade_browser_radius");
        // The slider at its left end is the smallest radius, 8 blocks, applied two ticks later,
        // though the once-a-second sync sent with the old radius is answered after the move.
        for (int tick = 0; tick < 20; tick++) {
            // Only the client ticks here, twenty times, and nothing is pumped, so the server sees
            // nothing until the click.
            client.minecraft.tick();
        }
        // The slider's own x is its left end, and y plus 9 lands inside its height.
        client.clickAt(radius.getX(), radius.getY() + 9);
        client.tick();
        client.tick();
        // At 8 blocks only Cid, one block from the player, remains; Bob is twenty blocks away.
        assertEquals(List.of("Cid"), cards(client));

        // Resetting the in-memory config before loading shows that the asserted values come from
        // the saved file.
        VillagerOrdinanceConfigState.installClientConfig(ClientConfigModel.defaults());
        VillagerOrdinanceConfigFiles.loadClientConfig();
        ClientConfigModel.VillageTradeMenuConfig saved = VillagerOrdinanceConfigState.client().villageTradeMenu();
        assertEquals(List.of(VillageTradeBrowserSortMode.NAME, 8), List.of(saved.sortMode(), saved.browseRadiusBlocks()));
    }

    @Test
    void theTradeScreensButtonOpensItAClickedCardCallsTheVillagerOverAndClosingCancelsTheCall() {
        StandInClient client = new StandInClient(this.directory);
        // Turns off long-range trading and its stuck fallback, so the card click below has to call
        // the villager over.
        VillagerOrdinanceConfigState.installServerConfig(VillagerOrdinanceConfigSchemas.server().applyDraft(ServerConfigModel.defaults(), Map.of(
            "long_range_trading_disabled", "true",
            "long_range_trading_stuck_fallback_enabled", "false"
        )));
        Villager librarian = client.librarian();
        Villager farmer = farmerAt(client, 20.5D);
        client.use(librarian);
        client.tick();
        client.click("VO");
        client.click(KEY + "trade_browser_short");
        assertInstanceOf(VillageTradeBrowserScreen.class, client.minecraft.screen);

        client.type("farm");
        // After the search only Bob's card is left, so the first drawn item is one of his offers.
        GuiGraphicsExtractor.DrawnItem offer = client.frame().drawnItems().get(0);
        client.clickAt(offer.x() + 4, offer.y() + 4);
        assertTrue(client.shown().contains("Calling Bob over..."));
        // Five full ticks let Bob walk; starting from 20.5, he must end short of x 20.
        for (int tick = 0; tick < 5; tick++) {
            client.tick();
        }
        double stoppedAt = farmer.getX();
        assertTrue(stoppedAt < 20.0D, "x " + stoppedAt);

        client.click(KEY + "done");
        assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
        for (int tick = 0; tick < 20; tick++) {
            client.tick();
        }
        // Twenty more ticks after Done leave his x unchanged, which shows the call was cancelled.
        assertEquals(stoppedAt, farmer.getX());
    }

    private static Villager farmerAt(StandInClient client, double x) {
        // Built from the librarian helper, so the villager is already known to the server, the
        // client and the packet handlers before it becomes the farmer Bob at x.
        Villager villager = client.librarian();
        villager.setVillagerData(villager.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER)));
        villager.setPos(x, 64.0D, 0.5D);
        villager.setCustomName(Component.literal("Bob"));
        return villager;
    }

    /**
     * The names heading the cards shown, in order.
     */
    private static List<String> cards(StandInClient client) {
        // Keeps only the two names from the drawn text, so the list order is the order the cards
        // were drawn.
        return client.shown().stream().filter(text -> text.equals("Bob") || text.equals("Cid")).toList();
    }

    private static AbstractWidget widget(StandInClient client, String label) {
        // Unlike the client's click, this ignores visibility; it is used to read a widget's bounds
        // before clicking.
        return client.minecraft.screen.children().stream().filter(widget -> widget.getMessage().getString().equals(label)).findFirst().orElseThrow();
    }
}
