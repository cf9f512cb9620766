// Plain stand-in for Minecraft's Inventory, which is not served here.
package net.minecraft.world.entity.player;

import java.util.Objects;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 inventory slots.
 */
public class Inventory extends SimpleContainer {
    /**
     * Minecraft's inventory also holds armor and offhand, 41 slots; here only the main 36.
     */
    private static final int SIZE = 36;

    public Inventory() {
        super(SIZE);
    }

    /**
     * Tops up stacks of the same item and components first, then fills empty slots; whatever does
     * not fit is dropped in the world, which here means it is gone.
     */
    public void placeItemBackInInventory(ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        ItemStack remaining = stack.copy();
        for (int slot = 0; slot < this.getContainerSize() && !remaining.isEmpty(); slot++) {
            ItemStack held = this.getItem(slot);
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, remaining)) {
                int moved = Math.min(remaining.getCount(), held.getMaxStackSize() - held.getCount());
                if (moved > 0) {
                    held.grow(moved);
                    remaining.shrink(moved);
                }
            }
        }
        for (int slot = 0; slot < this.getContainerSize() && !remaining.isEmpty(); slot++) {
            if (this.getItem(slot).isEmpty()) {
                int moved = Math.min(remaining.getCount(), remaining.getMaxStackSize());
                ItemStack placed = remaining.copy();
                placed.setCount(moved);
                this.setItem(slot, placed);
                remaining.shrink(moved);
            }
        }
        this.setChanged();
    }
}
