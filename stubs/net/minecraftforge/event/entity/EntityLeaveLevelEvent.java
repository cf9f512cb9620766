// Plain stand-in for Forge's EntityLeaveLevelEvent, which is not served here.
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Posted when an entity is removed from a level or unloaded with its chunk.
 */
public final class EntityLeaveLevelEvent {
    private final Entity entity;
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        this.entity = entity;
        this.level = level;
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Level getLevel() {
        return this.level;
    }
}
