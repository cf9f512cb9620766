// Plain stand-in for Minecraft's SoundSource, which is not served here.
package net.minecraft.sounds;

/**
 * The volume slider a sound plays under.
 */
public enum SoundSource {
    NEUTRAL
}
