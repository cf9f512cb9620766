// Plain stand-in for Minecraft's SpawnUtil, which is not served here.
package net.minecraft.util;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;

public final class SpawnUtil {
    private static final int ATTEMPTS = 10;

    private SpawnUtil() {
    }

    /**
     * Makes a few attempts, each at a random column within horizontalRange of the origin, scanning
     * down from verticalUpRange above to verticalDownRange below it for the first spot the strategy
     * accepts. With checkCollision, a spot whose block already holds an entity is skipped. Empty
     * when nothing was placed.
     */
    public static <T extends Mob> Optional<T> trySpawnMob(EntityType<T> type, EntitySpawnReason reason, ServerLevel level, BlockPos origin,
                                                          int horizontalRange, int verticalUpRange, int verticalDownRange,
                                                          Strategy strategy, boolean checkCollision) {
        for (int attempt = 0; attempt < ATTEMPTS; attempt++) {
            int x = origin.getX() + level.getRandom().nextInt(2 * horizontalRange + 1) - horizontalRange;
            int z = origin.getZ() + level.getRandom().nextInt(2 * horizontalRange + 1) - horizontalRange;
            for (int y = origin.getY() + verticalUpRange; y >= origin.getY() - verticalDownRange; y--) {
                BlockPos pos = new BlockPos(x, y, z);
                BlockPos below = pos.below();
                if (!strategy.canSpawnOn(level, below, level.getBlockState(below), pos, level.getBlockState(pos))) {
                    continue;
                }
                // Only entities standing in this block count here; Minecraft tests the type's
                // spawn box against blocks and entities.
                if (checkCollision && isOccupied(level, pos)) {
                    break;
                }
                T mob = type.create(level, reason);
                if (mob == null) {
                    return Optional.empty();
                }
                mob.snapTo(x + 0.5, y, z + 0.5, 0.0F, 0.0F);
                // This stub checks no spawn rules or obstruction before adding, unlike Minecraft.
                if (level.addFreshEntity(mob)) {
                    return Optional.of(mob);
                }
                mob.discard();
                break;
            }
        }
        return Optional.empty();
    }

    private static boolean isOccupied(ServerLevel level, BlockPos pos) {
        for (Entity entity : level.getAllEntities()) {
            if (entity.blockPosition().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    public interface Strategy {
        /**
         * Solid ground below, and air at the spot and the block above it.
         */
        Strategy LEGACY_IRON_GOLEM = (level, belowPos, belowState, pos, state) ->
                !belowState.isAir() && state.isAir() && level.getBlockState(pos.above()).isAir();

        boolean canSpawnOn(ServerLevel level, BlockPos belowPos, BlockState belowState, BlockPos pos, BlockState state);
    }
}
