// Plain stand-in for Minecraft's SimpleContainer, which is not served here.
package net.minecraft.world;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A fixed number of slots, e.g. a villager's inventory.
 */
public class SimpleContainer implements Container {
    private final ItemStack[] items;

    public SimpleContainer(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size must be >= 0");
        }
        this.items = new ItemStack[size];
        Arrays.fill(this.items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return this.items.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < this.items.length ? this.items[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // The stack is not capped to a max stack size here, unlike Minecraft's.
        this.items[slot] = Objects.requireNonNull(stack, "stack");
        this.setChanged();
    }

    @Override
    public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = this.getItem(slot);
        if (stack.isEmpty()) {
            return ItemStack.EMPTY;
        }
        this.items[slot] = ItemStack.EMPTY;
        return stack;
    }

    /**
     * Tells listeners the contents changed; nothing listens here.
     */
    @Override
    public void setChanged() {
    }

    /**
     * How many of the item all slots hold together.
     */
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : this.items) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }
}
