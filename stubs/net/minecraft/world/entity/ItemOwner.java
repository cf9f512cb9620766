// Plain stand-in for Minecraft's ItemOwner, which is not served here.
package net.minecraft.world.entity;

/**
 * Whatever holds or shows an item being drawn.
 */
public interface ItemOwner {
}
