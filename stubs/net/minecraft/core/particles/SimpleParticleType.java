// Plain stand-in for Minecraft's SimpleParticleType, which is not served here.
package net.minecraft.core.particles;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/**
 * A particle without settings, named by its id.
 */
public final class SimpleParticleType implements ParticleOptions {
    private final Identifier id;

    SimpleParticleType(Identifier id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    @Override
    public String toString() {
        return this.id.toString();
    }
}
