// Plain stand-in for Minecraft's ParticleOptions, which is not served here.
package net.minecraft.core.particles;

/**
 * A particle to show, with its settings.
 */
public interface ParticleOptions {
}
