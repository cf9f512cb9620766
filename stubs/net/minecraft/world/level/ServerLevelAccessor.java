// Plain stand-in for Minecraft's ServerLevelAccessor, which is not served here.
package net.minecraft.world.level;

/**
 * A level on the server side, as mobs see it when they are set up.
 */
public interface ServerLevelAccessor {
}
