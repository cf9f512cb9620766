// Plain stand-in for Minecraft's AbstractContainerMenu, which is not served here.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

/**
 * A menu a player has open, known to the client by its container id.
 */
public abstract class AbstractContainerMenu {
    public final int containerId;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    /**
     * Sends changed slots to the viewer; there is no viewer here, so nothing happens.
     */
    public void broadcastChanges() {
    }

    /**
     * The player closed the menu.
     */
    public void removed(Player player) {
    }
}
