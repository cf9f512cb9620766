// Plain stand-in for Minecraft's BlockState, which is not served here.
package net.minecraft.world.level.block.state;

import java.util.Objects;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Only Blocks.AIR counts as air here; in Minecraft, cave air and void air are air too.
 */
public final class BlockState {
    private final Block block;

    public BlockState(Block block) {
        this.block = Objects.requireNonNull(block, "block");
    }

    public boolean is(Block block) {
        return this.block == block;
    }

    public boolean isAir() {
        return this.block == Blocks.AIR;
    }
}
