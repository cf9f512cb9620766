// Plain stand-in for Minecraft's EntityHitResult, which is not served here.
package net.minecraft.world.phys;

import java.util.Objects;

import net.minecraft.world.entity.Entity;

/**
 * The entity a player's aim hit.
 */
public class EntityHitResult extends HitResult {
    private final Entity entity;

    public EntityHitResult(Entity entity) {
        this.entity = Objects.requireNonNull(entity, "entity");
    }

    public Entity getEntity() {
        return this.entity;
    }

    @Override
    public Type getType() {
        return Type.ENTITY;
    }
}
