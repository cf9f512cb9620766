// Plain stand-in for Minecraft's MobEffect, which is not served here.
package net.minecraft.world.effect;

public class MobEffect {
    protected MobEffect() {
    }
}
