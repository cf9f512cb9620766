// Plain stand-in for Minecraft's LookControl, which is not served here.
package net.minecraft.world.entity.ai.control;

import java.util.Objects;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/**
 * Turns a mob's head toward what it looks at.
 */
public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) {
        this.mob = Objects.requireNonNull(mob, "mob");
    }

    /**
     * Turns the head at once; the turn speeds are not modelled.
     */
    public void setLookAt(Entity target, float yMaxRotSpeed, float xMaxRotAngle) {
        double dx = target.getX() - this.mob.getX();
        double dz = target.getZ() - this.mob.getZ();
        this.mob.setYHeadRot((float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0D));
    }
}
