// Plain stand-in for Minecraft's InteractionHand, which is not served here.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
