/*
 * Static, stateless client helpers that other classes call: shift detection, edit-box validity
 * colouring, registry-aware NBT ops, chat or overlay messages and preview merchant offers. Some of
 * them read the current level through Minecraft.getInstance(), so their results differ when no
 * world is loaded.
 */
package art.arcane.pepsied.villagerordinance.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.serialization.DynamicOps;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;

import org.lwjgl.glfw.GLFW;

public final class Minecraft12111ClientCompat {
    private Minecraft12111ClientCompat() {
    }

    /**
     * A null client gives false. Otherwise either the left or the right shift key counts.
     */
    public static boolean hasShiftDown(Minecraft minecraft) {
        if (minecraft == null) {
            return false;
        }

        Window window = minecraft.getWindow();
        return InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    /**
     * The body is empty, so calling it draws nothing.
     */
    public static void renderScreenBackground(Screen screen, GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
    }

    /**
     * Nothing is rejected here. A formatter draws the whole value in red whenever the predicate
     * fails, and leaves the text itself unchanged.
     */
    public static void setEditBoxFilter(EditBox editBox, Predicate<String> filter) {
        if (editBox == null || filter == null) {
            return;
        }

        editBox.addFormatter((value, cursor) -> filter.test(value)
                ? Component.literal(value).getVisualOrderText()
                : Component.literal(value).withStyle(ChatFormatting.RED).getVisualOrderText());
    }

    /**
     * With a level loaded, the ops carry its registry access so registry-bound components can be
     * encoded. Without a level, plain NbtOps is returned.
     */
    public static DynamicOps<Tag> itemStackSerializationOps() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        }
        return NbtOps.INSTANCE;
    }

    /**
     * Returns null when no level is loaded, so callers must check before use.
     */
    public static HolderLookup.Provider registryLookup() {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null && minecraft.level != null) {
            return minecraft.level.registryAccess();
        }
        return null;
    }

    public static void displayClientMessage(LocalPlayer player, Component message, boolean overlay) {
        if (player == null) {
            return;
        }

        if (overlay) {
            player.sendOverlayMessage(message);
        } else {
            player.sendSystemMessage(message);
        }
    }

    /**
     * Builds a display offer with zero uses, Integer.MAX_VALUE max uses, a price multiplier of 0
     * and negative xp clamped to 0. An empty costB means no second cost. baseCostA is always
     * converted, even when empty.
     */
    public static MerchantOffer createPreviewMerchantOffer(ItemStack baseCostA, ItemStack costB, ItemStack result, int merchantXp) {
        ItemCost firstCost = createItemCost(baseCostA);
        Optional<ItemCost> secondCost = costB.isEmpty()
                ? Optional.empty()
                : Optional.of(createItemCost(costB));

        return new MerchantOffer(
                firstCost,
                secondCost,
                result,
                0,
                Integer.MAX_VALUE,
                Math.max(0, merchantXp),
                0.0F);
    }

    /**
     * The cost matches the item together with all its components exactly. Its count is at least 1,
     * so a stack count of 0 becomes a cost of 1.
     */
    private static ItemCost createItemCost(ItemStack stack) {
        return new ItemCost(
                stack.getItem().builtInRegistryHolder(),
                Math.max(1, stack.getCount()),
                DataComponentExactPredicate.allOf(stack.getComponents()));
    }
}
