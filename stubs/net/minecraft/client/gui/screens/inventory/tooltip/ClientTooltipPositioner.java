// Plain stand-in for Minecraft's ClientTooltipPositioner, which is not served here.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/**
 * Places a tooltip of the given size for the cursor on a screen of the given size.
 */
public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight);
}
