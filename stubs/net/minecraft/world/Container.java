// Plain stand-in for Minecraft's Container, which is not served here.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Numbered slots of item stacks; an empty slot holds ItemStack.EMPTY.
 */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /**
     * Takes the whole stack out of the slot and returns it, without marking the container changed.
     */
    ItemStack removeItemNoUpdate(int slot);

    void setChanged();
}
