// Plain stand-in for Minecraft's ItemModelResolver, which is not served here.
package net.minecraft.client.renderer.item;

/**
 * Resolves the model of an item stack; nothing is drawn here.
 */
public class ItemModelResolver {
}
