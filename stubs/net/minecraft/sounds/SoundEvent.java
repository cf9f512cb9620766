// Plain stand-in for Minecraft's SoundEvent, which is not served here.
package net.minecraft.sounds;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * A sound, named by its id.
 */
public record SoundEvent(Identifier location) {
    public SoundEvent {
        Objects.requireNonNull(location, "location");
    }
}
