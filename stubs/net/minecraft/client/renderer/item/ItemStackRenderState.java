// Plain stand-in for Minecraft's ItemStackRenderState, which is not served here.
package net.minecraft.client.renderer.item;

/**
 * An item stack as one frame draws it; nothing is drawn here.
 */
public class ItemStackRenderState {
}
