package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorStateCodec;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEntryState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionGroupState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionTextFormatter;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;
import art.arcane.pepsied.villagerordinance.fabric.VillagerOrdinanceModMenu;
import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionEditorScreenTest {
    private static final String KEY = "screen.villager_ordinance.";

    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theEditorFromTheTradeScreenEditsTheTreeAndApplySavesItAndSendsIt() {
        StandInClient client = new StandInClient(this.directory);
        client.use(client.librarian());
        client.tick();
        client.click("VO");
        client.click(KEY + "conditions");
        ConditionEditorModel model = assertInstanceOf(ConditionEditorScreen.class, client.minecraft.screen).model();
        ConditionGroupState root = model.rootGroup();

        // [condition] -> [condition, group] -> [condition, group, condition]
        client.click(KEY + "add_group");
        client.click(KEY + "add_condition");
        assertInstanceOf(ConditionEntryEditScreen.class, client.minecraft.screen);
        client.click(KEY + "done");
        assertEquals(3, root.childCount());
        client.click("Group: AND");
        assertEquals(ConditionOperator.OR, root.operator());
        client.click("Scope: Set");
        assertTrue(root.singleOfferScope());

        client.click("Dn", 0);
        assertInstanceOf(ConditionGroupState.class, root.child(0));
        client.click("On", 1);
        assertFalse(root.child(1).enabled());
        client.click("Open");
        assertTrue(client.shown().stream().anyMatch(line -> line.contains("Group 1")));
        // A group below a Row scope shows Row and cannot change it.
        assertFalse(client.labels().contains("Scope: Row"));
        client.click(KEY + "add_condition");
        client.click(KEY + "done");
        client.click(KEY + "back");
        assertEquals(1, ((ConditionGroupState) root.child(0)).childCount());
        client.click("X", 2);
        assertEquals(2, root.childCount());

        // Apply returns to the trade screen, which saves the profile and sends the tree at once.
        AbstractWidget apply = client.minecraft.screen.children().stream()
            .filter(widget -> widget.getMessage().getString().equals(KEY + "apply_conditions")).findFirst().orElseThrow();
        client.minecraft.screen.mouseClicked(new MouseButtonEvent(apply.getX() + 1, apply.getY() + 1, 0), false);
        assertInstanceOf(VillagerOrdinanceMerchantScreen.class, client.minecraft.screen);
        assertEquals(ConditionEditorStateCodec.serialize(model), ConditionEditorStateCodec.serialize(ConditionEditorPersistence.currentModel()));
        List<C2SUpdateConditionTreePayload> sent = ClientPlayNetworking.takeSent().stream()
            .filter(payload -> payload.id().getPath().equals("c2s_update_condition_tree"))
            .map(payload -> ForgePacketCodec.readUpdateConditionTree(payload.buffer()))
            .toList();
        assertEquals(List.of(model.toPayload()), sent.stream().map(C2SUpdateConditionTreePayload::conditionTree).toList());
    }

    @Test
    void theFieldsOfAConditionFromTheConfigProfilesAreEditedAndPickedThenSaved() {
        StandInClient client = new StandInClient(this.directory);
        client.minecraft.setScreen(new VillagerOrdinanceModMenu().getModConfigScreenFactory().create(null));
        client.click(KEY + "profiles");
        ConditionEditorModel model = assertInstanceOf(ConditionEditorScreen.class, client.minecraft.screen).model();
        ConditionEntryState condition = model.conditionByPath(List.of(0));
        int before = condition.filterCount();
        client.click(KEY + "edit");
        client.click(KEY + "add_field");
        assertInstanceOf(ConditionFilterEditScreen.class, client.minecraft.screen);
        var filter = condition.filter(before);

        // A new field takes the first one unused. An item: the pinned emerald leads, the list
        // pages, a search narrows it.
        client.click("emerald");
        assertInstanceOf(IdentifierPickerScreen.class, client.minecraft.screen);
        assertTrue(client.labels().indexOf("emerald") < client.labels().indexOf("barrier"));
        // A resize lays the picker out again with the same rows.
        List<String> rows = client.labels();
        client.minecraft.screen.init(client.minecraft, client.minecraft.screen.width, client.minecraft.screen.height);
        assertEquals(rows, client.labels());
        client.click(">");
        assertFalse(client.labels().contains("emerald"));
        client.click(KEY + "search");
        client.type("boo");
        assertEquals(List.of("book", "enchanted_book"), client.labels().subList(3, client.labels().size()));
        client.click("book");
        assertEquals("Sell Item = book", filter.summary());
        // Must Be Met, then NOT; Compare steps on from "=".
        client.click("Disabled", 0);
        client.click("Disabled", 0);
        client.click("=");
        assertEquals("[Must] [Not] Sell Item != book", filter.summary());

        // The field list: an enchantment found by search, then an effect left empty.
        client.click("Sell Item v");
        client.click("Sell Item Enchantment");
        client.click(filter.enchantmentDisplayId());
        client.type("mend");
        client.click(client.labels().get(3));
        assertTrue(filter.summary().startsWith("[Must] [Not] Sell Item Enchantment contains mending"), filter.summary());
        client.click("Sell Item Enchantment v");
        client.click("Sell Item Effect");
        client.click(filter.effectDisplayId());
        client.click(KEY + "select_empty");
        assertEquals("[Must] [Not] Sell Item Effect is empty", filter.summary());

        // Edit opens the field again to delete it; X deletes from the list.
        client.click(KEY + "done");
        client.click(KEY + "edit", before);
        client.click(KEY + "delete_field");
        assertEquals(before, condition.filterCount());
        client.click(KEY + "add_field");
        client.click(KEY + "done");
        client.click("X", before);
        assertEquals(before, condition.filterCount());

        client.click(KEY + "done");
        client.click(KEY + "add_group");
        client.click(KEY + "apply_conditions");
        assertInstanceOf(VillagerOrdinanceConfigScreen.class, client.minecraft.screen);
        assertEquals(ConditionEditorStateCodec.serialize(model), ConditionEditorStateCodec.serialize(ConditionEditorPersistence.currentModel()));
    }

    @Test
    void theTextViewCopiesAllShowsAParseErrorWithItsLineAndAppliesText() {
        StandInClient client = new StandInClient(this.directory);
        client.minecraft.setScreen(new VillagerOrdinanceModMenu().getModConfigScreenFactory().create(null));
        client.click(KEY + "profiles");
        ConditionEditorModel model = assertInstanceOf(ConditionEditorScreen.class, client.minecraft.screen).model();
        client.click(KEY + "text_view");
        String text = ConditionTextFormatter.formatExploded(model);
        client.click(KEY + "copy_all");
        assertEquals(text, client.minecraft.keyboardHandler.getClipboard());

        client.clickAt(100, 100);
        client.type("\n  [2]\n    Bogus");
        client.click(KEY + "apply_text");
        int line = text.split("\n").length + 2;
        assertTrue(client.shown().stream().anyMatch(shown -> shown.startsWith("Line " + line + ":")), client.shown().toString());
        assertEquals(text, ConditionTextFormatter.formatExploded(model));

        client.clickAt(100, 100);
        client.key(GLFW.GLFW_KEY_BACKSPACE, "Bogus".length());
        client.type("Condition\n      - Sell Item = minecraft:book");
        client.click(KEY + "apply_text");
        assertInstanceOf(ConditionEditorScreen.class, client.minecraft.screen);
        assertEquals(2, model.rootGroup().childCount());
        assertEquals("Sell Item = book", model.conditionByPath(List.of(1)).filter(0).summary());
    }
}
