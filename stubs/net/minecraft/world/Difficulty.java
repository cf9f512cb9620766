// Plain stand-in for Minecraft's Difficulty, which is not served here.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL,
    EASY,
    NORMAL,
    HARD
}
