// Plain stand-in for Minecraft's ItemDisplayContext, which is not served here.
package net.minecraft.world.item;

/**
 * Where an item is being drawn.
 */
public enum ItemDisplayContext {
    NONE,
    THIRD_PERSON_LEFT_HAND,
    THIRD_PERSON_RIGHT_HAND,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND,
    /**
     * Minecraft also has a HEAD context, which this stub lacks.
     */
    GUI,
    GROUND,
    FIXED
}
