// Plain stand-in for Fabric API's KeyMappingHelper, which is not served here.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.KeyMapping;

/**
 * Adds a mod's key mapping to the game's options, so the keyboard clicks it.
 */
public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        Objects.requireNonNull(keyMapping, "keyMapping");
        Options options = Minecraft.getInstance().options;
        // A mapping already in the options is skipped here, but Fabric API throws on a repeat.
        if (!Arrays.asList(options.keyMappings).contains(keyMapping)) {
            options.keyMappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
            options.keyMappings[options.keyMappings.length - 1] = keyMapping;
        }
        return keyMapping;
    }
}
