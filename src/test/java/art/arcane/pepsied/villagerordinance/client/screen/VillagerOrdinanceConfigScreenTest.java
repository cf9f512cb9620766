/*
 * Drives the settings screen through StandInClient the way a player would. It opens it from the
 * trade screen's panel and edits text, toggle, per-entry reset, group reset and tab reset
 * controls. It then checks that a bad value blocks the save, that a good save writes both the
 * client and the server TOML files, and that the panel choices survive closing and reopening the
 * trade screen. The helpers find a control by working out its position in the screen's widget list
 * from the config schema, so they depend on the layout order described above `widget`.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.config.ConfigEntrySpec;
import art.arcane.pepsied.villagerordinance.config.ConfigSchema;
import art.arcane.pepsied.villagerordinance.config.ConfigSectionSpec;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillagerOrdinanceConfigScreenTest {
    /**
     * Labels are compared as their raw translation keys, for example `KEY + "save_config"` for the
     * Save button, so each key used below is this prefix plus a suffix.
     */
    private static final String KEY = "screen.villager_ordinance.";

    /**
     * The saved config files land under this folder, at `config/villager_ordinance-client.toml`
     * and `config/villager_ordinance-server.toml`.
     */
    @TempDir
    Path directory;

    /**
     * `clearServerRuntime` is a static call, so whatever server state it holds is shared between
     * tests; clearing it after each test keeps one test's villagers and config from leaking into
     * the next.
     */
    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void settingsEditsEachKindOfEntryResetsRejectsAndSavesBothFilesKeepingThePanelChoices() throws IOException {
        StandInClient client = new StandInClient(this.directory);
        Villager librarian = client.librarian();
        // Using the villager opens the vanilla trade screen, and the tick lets the mod swap it for
        // its own screen before the "VO" toggle can be clicked.
        client.use(librarian);
        client.tick();
        client.click("VO");
        // The XP line shows before any edits, so its absence after the save can only come from the
        // toggle changed below.
        assertTrue(client.shown().contains("Next: 10 XP"));
        // Hiding info and showing POI here sets the panel choices that the final reopen expects to
        // find again, and that the client file records as `poi_debug_panel_visible = true`.
        client.click(KEY + "hide_info");
        client.click(KEY + "show_poi");
        client.click(KEY + "settings_short");
        assertInstanceOf(VillagerOrdinanceConfigScreen.class, client.minecraft.screen);
        ConfigSchema<?> clientSchema = VillagerOrdinanceConfigSchemas.client();

        // A value that does not parse stops the save with its message, and nothing is saved.
        this.retype(client, clientSchema, "Locate distance", "77");
        this.retype(client, clientSchema, "Glow duration", "");
        client.click(KEY + "save_config");
        assertTrue(client.shown().stream().anyMatch(line -> line.startsWith("Glow duration")), client.shown().toString());
        // 160 is the value from before the retype, which proves the valid 77 was not applied on
        // its own.
        assertEquals(160, VillagerOrdinanceConfigState.client().locateCommand().locateDistanceBlocks());

        // Buttons redraw the tab (typing does not), so the entry's reset is live after them.
        String placement = this.click(client, clientSchema, "Panel placement");
        assertNotEquals(placement, this.widget(client, clientSchema, "Panel placement").getMessage().getString());
        // This toggle is the XP-needed entry whose change makes "Next: 10 XP" disappear from the
        // trade screen at the end.
        this.click(client, clientSchema, "XP needed for next level");
        // The reset restores the empty Glow duration to its default of 30, which also clears the
        // parse error that blocked the first save.
        this.click(client, clientSchema, "Glow duration reset");
        assertEquals("30", ((EditBox) this.widget(client, clientSchema, "Glow duration")).getValue());

        // A group reset puts its section back.
        String sortMode = this.click(client, clientSchema, "Sort by");
        // "Village trade menu" is a section name, so by the helper's layout this index points at
        // that section's group reset, not at an entry.
        this.click(client, clientSchema, "Village trade menu");
        assertEquals(sortMode, this.widget(client, clientSchema, "Sort by").getMessage().getString());
        // With every entry in the section back at its default, the group reset button turns
        // inactive.
        assertFalse(this.widget(client, clientSchema, "Village trade menu").active);

        // The server tab: a tab reset, then a decimal.
        client.click(KEY + "server_tab");
        ConfigSchema<?> serverSchema = VillagerOrdinanceConfigSchemas.server();
        // The toggle is changed first so that the tab reset below has something to undo, and the
        // old label must come back.
        String follow = this.click(client, serverSchema, "Follow emerald holders");
        client.click(KEY + "reset_tab");
        assertEquals(follow, this.widget(client, serverSchema, "Follow emerald holders").getMessage().getString());
        // A decimal value checks that the server's floating-point entry keeps 2.5 through the save
        // rather than rounding it.
        this.retype(client, serverSchema, "Regeneration amount", "2.5");

        client.click(KEY + "save_config");
        assertTrue(client.shown().contains(KEY + "config_saved"));
        assertEquals(77, VillagerOrdinanceConfigState.client().locateCommand().locateDistanceBlocks());
        assertEquals(2.5D, VillagerOrdinanceConfigState.server().gameplay().villagers().healthRegenerationAmount());
        String clientFile = Files.readString(this.directory.resolve("config/villager_ordinance-client.toml"));
        // Both values are checked in the text, because the file must hold the edited distance and
        // also the panel visibility chosen on the trade screen.
        assertTrue(clientFile.contains("locate_distance_blocks = 77") && clientFile.contains("poi_debug_panel_visible = true"), clientFile);
        assertTrue(Files.readString(this.directory.resolve("config/villager_ordinance-server.toml")).contains("health_regeneration_amount = 2.5"));

        // Back on the trade screen the XP line is gone; reopened, it keeps the panels chosen.
        client.click(KEY + "cancel");
        assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
        assertFalse(client.shown().contains("Next: 10 XP"));
        // Closing the screen and using the villager again rebuilds the trade screen from scratch,
        // so the panel state shown next must come from the saved config.
        client.minecraft.setScreen(null);
        client.use(librarian);
        client.tick();
        client.click("VO");
        assertTrue(client.shown().contains("POI Debug"));
        assertFalse(client.shown().contains("Villager Info"));
    }

    /**
     * Clicks the control of the entry named (or "name reset", or a section's group reset) and returns its label from
     * before.
     */
    private String click(StandInClient client, ConfigSchema<?> schema, String name) {
        // Reads the label before clicking, because a click on a toggle changes its message and a
        // button redraws the tab.
        AbstractWidget widget = this.widget(client, schema, name);
        String label = widget.getMessage().getString();
        // Clicking one pixel inside the top-left corner lands within the widget's bounds whatever
        // its size.
        client.clickAt(widget.getX() + 1, widget.getY() + 1);
        return label;
    }

    private void retype(StandInClient client, ConfigSchema<?> schema, String name, String text) {
        EditBox box = (EditBox) this.widget(client, schema, name);
        // Clicking focuses the box first, so that the backspaces and typed text reach it.
        client.clickAt(box.getX() + 1, box.getY() + 1);
        // Presses Backspace once per character of the current value, for example three times for
        // "160", which empties the box before the new text is typed.
        client.key(GLFW.GLFW_KEY_BACKSPACE, box.getValue().length());
        client.type(text);
    }

    /**
     * The screen adds, after Save, each entry's control and reset button, with a group reset
     * before each section's entries; rows off the visible band are scrolled to.
     */
    private AbstractWidget widget(StandInClient client, ConfigSchema<?> schema, String name) {
        // Builds the names in the screen's own order: a control and a "reset" for each root entry,
        // then for each section its group reset followed by its entries' pairs.
        List<String> names = new ArrayList<>();
        for (ConfigEntrySpec<?> entry : schema.rootEntries()) {
            names.addAll(List.of(entry.displayName(), entry.displayName() + " reset"));
        }
        for (ConfigSectionSpec<?> section : schema.sections()) {
            // A section with no entries gets no group reset and no rows, so it must be skipped
            // here or every later offset would be off by one.
            if (!section.entries().isEmpty()) {
                names.add(section.displayName());
                section.entries().forEach(entry -> names.addAll(List.of(entry.displayName(), entry.displayName() + " reset")));
            }
        }
        // Each pass either returns a visible widget or scrolls one step toward it, and the loop
        // gives up after 100 steps.
        for (int scroll = 0; scroll < 100; scroll++) {
            List<AbstractWidget> widgets = client.minecraft.screen.children();
            // Save is found again on every pass, and positions are counted from it, so any widgets
            // placed before Save do not shift the offsets.
            int save = widgets.indexOf(widgets.stream().filter(widget -> widget.getMessage().getString().equals(KEY + "save_config")).findFirst().orElseThrow());
            // The wanted widget sits just after Save plus its index in `names`; for example the
            // first root entry's reset button, at index 1, is at `save + 2`.
            AbstractWidget widget = widgets.get(save + 1 + names.indexOf(name));
            if (widget.visible) {
                return widget;
            }
            // A widget above y 240 lies above the visible band, so a positive scroll moves toward
            // it; otherwise a negative scroll moves down, with the mouse held at (400, 300) over
            // the list.
            client.minecraft.screen.mouseScrolled(400.0D, 300.0D, 0.0D, widget.getY() < 240 ? 1.0D : -1.0D);
        }
        throw new AssertionError("Could not scroll to " + name);
    }
}
