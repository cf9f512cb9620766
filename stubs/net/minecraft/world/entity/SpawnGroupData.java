// Plain stand-in for Minecraft's SpawnGroupData, which is not served here.
package net.minecraft.world.entity;

/**
 * Data shared by the mobs of one spawn group.
 */
public interface SpawnGroupData {
}
