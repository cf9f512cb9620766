// Plain stand-in for Minecraft's DamageSource, which is not served here.
package net.minecraft.world.damagesource;

import java.util.Objects;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

/**
 * One hit: its damage type and the entity that caused it, if any.
 */
public class DamageSource {
    private final ResourceKey<DamageType> type;
    private final Entity causingEntity;

    public DamageSource(ResourceKey<DamageType> type, Entity causingEntity) {
        this.type = Objects.requireNonNull(type, "type");
        this.causingEntity = causingEntity;
    }

    public boolean is(ResourceKey<DamageType> damageType) {
        return this.type.equals(damageType);
    }

    /**
     * The entity that caused the damage, or null.
     */
    public Entity getEntity() {
        return this.causingEntity;
    }
}
