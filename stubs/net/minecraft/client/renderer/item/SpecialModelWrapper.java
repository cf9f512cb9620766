// Plain stand-in for Minecraft's SpecialModelWrapper, which is not served here.
package net.minecraft.client.renderer.item;

/**
 * An item model drawn by a special model renderer; nothing is drawn here.
 */
public class SpecialModelWrapper {
}
