// Plain stand-in for Forge's LivingAttackEvent, which is not served here.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * Posted before a living entity is hurt; cancelling it cancels the damage.
 */
public final class LivingAttackEvent {
    /**
     * Cannot be cancelled here, unlike Forge's.
     */
    private final LivingEntity entity;
    private final DamageSource source;

    public LivingAttackEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    public LivingEntity getEntity() {
        return this.entity;
    }

    public DamageSource getSource() {
        return this.source;
    }
}
