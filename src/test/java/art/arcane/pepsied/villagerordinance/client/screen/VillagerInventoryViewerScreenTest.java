/*
 * Exercises the villager inventory viewer opened from the trade screen's panel. A librarian holds
 * three bread in slot 0 and five wheat in slot 1. Clicking the drawn bread moves that stack to the
 * player, Empty moves the rest, and Done returns to the merchant screen. Each step is checked
 * against the client's synced copy, which the pump inside every click has already brought back.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

class VillagerInventoryViewerScreenTest {
    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void aClickedStackIsTakenAndEmptyingTakesTheRest() {
        StandInClient client = new StandInClient(this.directory);
        Villager librarian = client.librarian();
        librarian.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));
        librarian.getInventory().setItem(1, new ItemStack(Items.WHEAT, 5));
        client.use(librarian);
        client.tick();
        client.click("VO");
        client.click("screen.villager_ordinance.inventory_short");
        assertInstanceOf(VillagerInventoryViewerScreen.class, client.minecraft.screen);
        // Synced slots list item ids of non-empty slots in slot order.
        assertEquals(List.of("minecraft:bread", "minecraft:wheat"), occupiedSlots(client, librarian));

        GuiGraphicsExtractor.DrawnItem bread = client.frame().drawnItems().get(0);
        // The click position comes from where the frame drew the first item, the bread.
        client.clickAt(bread.x() + 8, bread.y() + 8);
        assertEquals(List.of("minecraft:wheat"), occupiedSlots(client, librarian));
        // The bread takes the player's first slot and the wheat later takes the second, each with
        // its full count.
        assertEquals("3 minecraft:bread", client.serverPlayer.getInventory().getItem(0).toString());

        client.click("screen.villager_ordinance.empty_inventory");
        assertEquals(List.of(), occupiedSlots(client, librarian));
        assertEquals("5 minecraft:wheat", client.serverPlayer.getInventory().getItem(1).toString());

        client.click("screen.villager_ordinance.done");
        assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
    }

    private static List<String> occupiedSlots(StandInClient client, Villager villager) {
        // Reads the client's synced copy rather than the villager entity, so each assertion also
        // proves the sync reached the client.
        return client.synced(villager).villagerInfoState().inventorySlots().stream()
            .filter(slot -> !slot.empty())
            .map(ItemStackSnapshot::itemId)
            .toList();
    }
}
