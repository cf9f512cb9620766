// Plain stand-in for Minecraft's EntitySpawnReason, which is not served here.
package net.minecraft.world.entity;

/**
 * Fewer values than Minecraft's enum, which also has BREEDING.
 */
public enum EntitySpawnReason {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    MOB_SUMMONED,
    SPAWN_ITEM_USE,
    COMMAND,
    CONVERSION
}
