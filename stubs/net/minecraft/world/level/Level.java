// Plain stand-in for Minecraft's Level, which is not served here.
package net.minecraft.world.level;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A flat world: stone below y 64 and air from there up.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final int GROUND_TOP_EXCLUSIVE_Y = 64;

    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
    }

    public abstract RegistryAccess registryAccess();

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public BlockState getBlockState(BlockPos pos) {
        return (pos.getY() < GROUND_TOP_EXCLUSIVE_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /**
     * False here; levels that hold entities add them.
     */
    public boolean addFreshEntity(Entity entity) {
        return false;
    }
}
