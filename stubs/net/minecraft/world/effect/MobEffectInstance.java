// Plain stand-in for Minecraft's MobEffectInstance, which is not served here.
package net.minecraft.world.effect;

import java.util.Objects;

import net.minecraft.core.Holder;

/**
 * An effect on an entity for a number of ticks, at an amplifier (0 is level I).
 */
public class MobEffectInstance {
    private final Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this.effect = Objects.requireNonNull(effect, "effect");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public Holder<MobEffect> getEffect() {
        return this.effect;
    }

    public int getAmplifier() {
        return this.amplifier;
    }

    /**
     * Counts one tick down; false once the effect has run out.
     */
    public boolean tick() {
        // A negative duration counts as run out here; Minecraft treats -1 as infinite.
        if (this.duration > 0) {
            this.duration--;
        }
        return this.duration > 0;
    }
}
