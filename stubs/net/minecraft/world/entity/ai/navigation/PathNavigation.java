// Plain stand-in for Minecraft's PathNavigation, which is not served here.
package net.minecraft.world.entity.ai.navigation;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Walks a mob to a target in a straight line, speed blocks a tick. A target is reachable when it is
 * an air block standing on a non-air one; the walk ends within one block of it.
 */
public class PathNavigation {
    private static final double ARRIVAL_DISTANCE_SQR = 1.0D;

    private final Mob mob;
    private Path path;
    private double speed;
    private boolean stuck;

    public PathNavigation(Mob mob) {
        this.mob = Objects.requireNonNull(mob, "mob");
    }

    /**
     * Accuracy is ignored and null never comes back, unlike Minecraft's pathfinding.
     */
    public Path createPath(BlockPos target, int accuracy) {
        Objects.requireNonNull(target, "target");
        boolean reachable = this.mob.level().getBlockState(target).isAir() && !this.mob.level().getBlockState(target.below()).isAir();
        return new Path(target, reachable);
    }

    public Path createPath(Entity target, int accuracy) {
        return this.createPath(target.blockPosition(), accuracy);
    }

    /**
     * False, and nothing changes, when the entity cannot be reached.
     */
    public boolean moveTo(Entity target, double speed) {
        Path newPath = this.createPath(target, 0);
        // Minecraft also follows a path that only gets near; here it is refused.
        if (!newPath.canReach()) {
            return false;
        }
        this.path = newPath;
        this.speed = speed;
        this.stuck = false;
        return true;
    }

    /**
     * True when the last step made no headway toward the target.
     */
    public boolean isStuck() {
        return this.stuck;
    }

    public void stop() {
        this.path = null;
        this.stuck = false;
    }

    public void tick() {
        if (this.path == null) {
            return;
        }
        BlockPos target = this.path.getTarget();
        double targetX = target.getX() + 0.5D;
        double targetZ = target.getZ() + 0.5D;
        double dx = targetX - this.mob.getX();
        double dz = targetZ - this.mob.getZ();
        double distance = Math.sqrt(dx * dx + dz * dz);
        if (distance * distance <= ARRIVAL_DISTANCE_SQR) {
            this.stop();
            return;
        }
        double step = Math.min(this.speed, distance);
        this.stuck = step <= 1.0E-4D;
        this.mob.setPos(this.mob.getX() + dx / distance * step, target.getY(), this.mob.getZ() + dz / distance * step);
    }
}
