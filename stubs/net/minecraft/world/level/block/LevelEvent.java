// Plain stand-in for Minecraft's LevelEvent, which is not served here.
package net.minecraft.world.level.block;

/**
 * Ids of the one-off effects a level can play at a position.
 */
public final class LevelEvent {
    public static final int SOUND_ZOMBIE_INFECTED = 1026;

    private LevelEvent() {
    }
}
