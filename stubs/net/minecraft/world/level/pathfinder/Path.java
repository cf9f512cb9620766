// Plain stand-in for Minecraft's Path, which is not served here.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;

/**
 * A planned walk to a target; canReach says whether its end gets there.
 */
public class Path {
    private final BlockPos target;
    private final boolean reached;

    public Path(BlockPos target, boolean reached) {
        this.target = target;
        this.reached = reached;
    }

    public BlockPos getTarget() {
        return this.target;
    }

    public boolean canReach() {
        return this.reached;
    }
}
