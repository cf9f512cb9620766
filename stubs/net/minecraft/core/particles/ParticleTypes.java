// Plain stand-in for Minecraft's ParticleTypes, which is not served here.
package net.minecraft.core.particles;

import net.minecraft.resources.Identifier;

public final class ParticleTypes {
    public static final SimpleParticleType HAPPY_VILLAGER = new SimpleParticleType(Identifier.withDefaultNamespace("happy_villager"));

    private ParticleTypes() {
    }
}
