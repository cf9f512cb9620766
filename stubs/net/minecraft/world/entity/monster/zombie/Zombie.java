// Plain stand-in for Minecraft's Zombie, which is not served here.
package net.minecraft.world.entity.monster.zombie;

import com.mojang.serialization.Codec;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A zombie; saves "CanBreakDoors" on top of what Mob saves.
 */
public class Zombie extends Mob {
    private boolean canBreakDoors;

    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public boolean canBreakDoors() {
        return this.canBreakDoors;
    }

    public void setCanBreakDoors(boolean canBreakDoors) {
        // Only the flag changes here; Minecraft also adds or removes the door-breaking goal.
        this.canBreakDoors = canBreakDoors;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("CanBreakDoors", Codec.BOOL, this.canBreakDoors);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("CanBreakDoors", Codec.BOOL).ifPresent(this::setCanBreakDoors);
    }

    /**
     * What the zombies of one spawn group share: whether they are babies and may ride.
     */
    public static class ZombieGroupData implements SpawnGroupData {
        public final boolean isBaby;
        public final boolean canSpawnJockey;

        public ZombieGroupData(boolean isBaby, boolean canSpawnJockey) {
            this.isBaby = isBaby;
            this.canSpawnJockey = canSpawnJockey;
        }
    }
}
