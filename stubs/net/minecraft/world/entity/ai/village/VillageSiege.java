// Plain stand-in for Minecraft's VillageSiege, which is not served here.
package net.minecraft.world.entity.ai.village;

/**
 * Starts a zombie siege on a village some nights. Only named as a mixin target here; the stand-in
 * server runs no sieges.
 */
public class VillageSiege {
}
