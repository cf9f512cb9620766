// Plain stand-in for Forge's MobSpawnEvent, which is not served here.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

public final class MobSpawnEvent {
    private MobSpawnEvent() {
    }

    /**
     * Posted when a mob spawned by the game is finalized, before it joins the level.
     */
    public static final class FinalizeSpawn {
        private final Mob entity;
        private final EntitySpawnReason spawnReason;

        public FinalizeSpawn(Mob entity, EntitySpawnReason spawnReason) {
            this.entity = entity;
            this.spawnReason = spawnReason;
        }

        public Mob getEntity() {
            return this.entity;
        }

        public EntitySpawnReason getSpawnReason() {
            return this.spawnReason;
        }
    }
}
