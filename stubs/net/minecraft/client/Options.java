// Plain stand-in for Minecraft's Options, which is not served here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * The game's key mappings; mods add theirs to the array.
 */
public class Options {
    public final KeyMapping keyInventory = new KeyMapping(
            "key.inventory",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_E,
            KeyMapping.Category.register(Identifier.withDefaultNamespace("inventory"))
    );
    /**
     * Only the inventory key here.
     */
    public KeyMapping[] keyMappings = {this.keyInventory};
}
