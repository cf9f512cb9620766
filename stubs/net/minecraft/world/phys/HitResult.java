// Plain stand-in for Minecraft's HitResult, which is not served here.
package net.minecraft.world.phys;

/**
 * What a player's aim hit: nothing, a block or an entity.
 */
public abstract class HitResult {
    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
