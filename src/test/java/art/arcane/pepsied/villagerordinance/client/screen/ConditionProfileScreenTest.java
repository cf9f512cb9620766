package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorStateCodec;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileClipboardCodec;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileCollection;
import art.arcane.pepsied.villagerordinance.condition.ConditionEvaluator;
import art.arcane.pepsied.villagerordinance.fabric.VillagerOrdinanceModMenu;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionProfileScreenTest {
    private static final String KEY = "screen.villager_ordinance.";

    private static final OfferSnapshot MENDING_BOOK = new OfferSnapshot(
            new OfferMeta(OfferVisibility.VISIBLE, 0, 1, 0),
            new ItemStackSnapshot("minecraft:enchanted_book", 1, false),
            new ItemStackSnapshot("minecraft:emerald", 14, false),
            new ItemStackSnapshot("minecraft:book", 1, false),
            List.of(new EnchantmentSnapshot("minecraft:mending", 1)),
            14, false, 1);

    private final Minecraft minecraft = Minecraft.getInstance();
    private final ConditionProfileCollection profiles = ConditionProfileCollection.defaults();

    @Test
    void cloneCopyAndImportButtonsAddProfiles() {
        ConditionProfileScreen screen = openProfileScreen(List.of(MENDING_BOOK));

        // Clone: the new profile matches the trades it came from, and not a pricier one.
        press(screen, "screen.villager_ordinance.clone_current_trades");
        assertEquals(2, profiles.profileCount());
        ConditionEvaluator evaluator = new ConditionEvaluator();
        var tree = evaluator.compile(profiles.profile(1).model().toPayload());
        assertTrue(evaluator.matchOfferCollection(List.of(MENDING_BOOK), tree).isPresent());
        OfferSnapshot pricier = new OfferSnapshot(MENDING_BOOK.meta(), MENDING_BOOK.sellItem(), MENDING_BOOK.firstBuyItem(),
                MENDING_BOOK.secondBuyItem(), MENDING_BOOK.sellItemEnchantments(), 30, false, 1);
        assertFalse(evaluator.matchOfferCollection(List.of(pricier), tree).isPresent());

        // Copy puts the selected profile on the clipboard; import reads it back as a new profile.
        press(screen, "screen.villager_ordinance.copy_profile");
        String copied = minecraft.keyboardHandler.getClipboard();
        assertEquals(ConditionProfileClipboardCodec.exportProfileData(profiles.profile(1)), copied);
        minecraft.keyboardHandler.setClipboard("condition_profile_7_name = \"Shared\"\ncondition_profile_7_data = \"" + copied + "\"");
        press(screen, "screen.villager_ordinance.import_profile");
        assertEquals(3, profiles.profileCount());
        assertEquals("Shared", profiles.profile(2).name());
        assertEquals(copied, ConditionEditorStateCodec.serialize(profiles.profile(2).model()));

        // An empty clipboard adds nothing.
        minecraft.keyboardHandler.setClipboard("");
        press(screen, "screen.villager_ordinance.import_profile");
        assertEquals(3, profiles.profileCount());
    }

    @Test
    void theManagerCreatesRenamesReordersSelectsSavesAndDeletesProfiles(@TempDir Path directory) {
        StandInClient client = new StandInClient(directory);
        client.minecraft.setScreen(new VillagerOrdinanceModMenu().getModConfigScreenFactory().create(null));
        client.click(KEY + "profiles");
        ConditionEditorScreen editor = (ConditionEditorScreen) client.minecraft.screen;
        ConditionProfileCollection managed = editor.profiles();
        ConditionEditorModel model = editor.model();
        client.click(KEY + "add_group");
        client.click(KEY + "profiles");

        // Create takes the typed name and the editor's tree; rename and Up act on the new row.
        client.click(KEY + "profile_name");
        client.key(GLFW.GLFW_KEY_BACKSPACE, "Default".length());
        client.type("Books");
        client.click(KEY + "create_profile");
        assertEquals(ConditionEditorStateCodec.serialize(model), ConditionEditorStateCodec.serialize(managed.profile(1).model()));
        client.click(KEY + "profile_name");
        client.key(GLFW.GLFW_KEY_BACKSPACE, "Books".length());
        client.type("Tomes");
        client.click(KEY + "rename_profile");
        client.click("Up", 1);
        assertEquals(List.of("Tomes", "Default"), managed.profiles().stream().map(profile -> profile.name()).toList());

        // Select makes Default active and loads its tree into the editor.
        client.click(KEY + "select_profile", 1);
        assertEquals(1, managed.activeProfileIndex());
        assertEquals(1, model.rootGroup().childCount());

        // A click on a row picks it for Save current and Delete.
        client.click(KEY + "profiles");
        AbstractWidget up = client.minecraft.screen.children().stream().filter(widget -> widget.getMessage().getString().equals("Up")).findFirst().orElseThrow();
        AbstractWidget name = client.minecraft.screen.children().stream().filter(widget -> widget.getMessage().getString().equals(KEY + "profile_name")).findFirst().orElseThrow();
        client.clickAt(name.getX() + 2, up.getY() + 2);
        client.click(KEY + "save_current_profile");
        assertEquals(ConditionEditorStateCodec.serialize(model), ConditionEditorStateCodec.serialize(managed.profile(0).model()));
        client.click(KEY + "delete_profile");
        assertEquals(List.of("Default"), managed.profiles().stream().map(profile -> profile.name()).toList());

        client.click(KEY + "back_to_conditions");
        client.click(KEY + "apply_conditions");
        assertEquals(List.of("Default"), ConditionEditorPersistence.currentProfiles().profiles().stream().map(profile -> profile.name()).toList());
    }

    private ConditionProfileScreen openProfileScreen(List<OfferSnapshot> offers) {
        TradeViewState trades = new TradeViewState(
                new VillagerTarget(UUID.randomUUID(), 1, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0)),
                offers, offers.size(), false, true);
        ConditionEditorModel model = profiles.activeProfile().model().copy();
        ConditionEditorScreen editor = new ConditionEditorScreen(null, model, profiles, trades, "Librarian", (applied, saved) -> {
        });
        minecraft.setScreen(editor);
        ConditionProfileScreen screen = new ConditionProfileScreen(editor, model, profiles, trades, "Librarian");
        minecraft.setScreen(screen);
        return screen;
    }

    private void press(ConditionProfileScreen screen, String key) {
        for (AbstractWidget widget : minecraft.screen.children()) {
            if (widget instanceof Button button && key.equals(button.getMessage().getString())) {
                button.onPress();
                return;
            }
        }
        throw new AssertionError("No button " + key + " on " + screen.getTitle().getString());
    }
}
