// Plain stand-in for Minecraft's Biome, which is not served here.
package net.minecraft.world.level.biome;

/**
 * A kind of land; biomes live in a data-driven registry reached through a registry lookup.
 */
public final class Biome {
}
