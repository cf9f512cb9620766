// Plain stand-in for Minecraft's InventoryMenu, which is not served here.
package net.minecraft.world.inventory;

/**
 * The player's own inventory menu, always open under any other menu; its container id is 0.
 */
public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu() {
        super(0);
    }
}
