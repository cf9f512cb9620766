// Plain stand-in for Minecraft's DamageType, which is not served here.
package net.minecraft.world.damagesource;

/**
 * A kind of damage, named by its death-message id.
 */
public record DamageType(String msgId) {
}
