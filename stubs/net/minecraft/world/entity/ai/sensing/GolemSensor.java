// Plain stand-in for Minecraft's GolemSensor, which is not served here.
package net.minecraft.world.entity.ai.sensing;

/**
 * Tells villagers an iron golem is near. Only named as a mixin target here; the stand-in villagers
 * sense nothing by themselves.
 */
public class GolemSensor {
}
