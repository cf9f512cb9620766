/*
 * Checks that using a villager that cannot trade, here a baby, opens the inspector screen instead
 * of a trade screen. After a sync tick the screen shows its info, breeding and inventory sections,
 * and the hidden POI panel appears once it is toggled on. The last checks compare the drawn text
 * and items with the villager's synced state and its real inventory.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillagerOrdinanceInspectorScreenTest {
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
    void usingAVillagerThatCannotTradeOpensTheInspectorWithItsInfoPoiAndInventory() {
        StandInClient client = new StandInClient(this.directory);
        Villager baby = client.librarian();
        // A baby villager cannot trade, which is what routes the use to the inspector rather than
        // to a merchant screen.
        baby.setBaby(true);
        // Three bread in the first slot give the inventory section one known item, which the
        // drawn-item check at the end expects as "3 minecraft:bread".
        baby.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));

        client.use(baby);
        VillagerOrdinanceInspectorScreen inspector = assertInstanceOf(VillagerOrdinanceInspectorScreen.class, client.minecraft.screen);
        assertTrue(inspector.inspects(StandInClient.target(baby)));
        // The tick delivers the synced villager state that the info and inventory sections are
        // drawn from.
        client.tick();
        assertTrue(client.shown().containsAll(List.of("screen.villager_ordinance.inspector", "Breeding", "Inventory")));
        // The POI panel is hidden by default; showing it asks the server for the POI state.
        client.click("screen.villager_ordinance.show_poi");
        // A second tick lets the POI request reach the server and its answer come back before the
        // text is read.
        client.tick();

        List<String> shown = client.shown();
        assertTrue(shown.containsAll(List.of("POI Debug", "Job Site: Missing", "screen.villager_ordinance.hide_poi")));
        // The expected seconds are read from the synced state rather than written out, so the text
        // check does not depend on the baby's remaining growth time.
        assertTrue(shown.contains("Grow Up: " + client.synced(baby).villagerInfoState().babyGrowthSeconds() + "s remaining"));
        assertEquals(List.of("3 minecraft:bread"), client.frame().drawnItems().stream().map(item -> item.stack().toString()).toList());
    }
}
