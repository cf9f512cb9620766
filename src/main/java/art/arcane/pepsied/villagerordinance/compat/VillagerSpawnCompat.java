/*
 * Spawns an iron golem near a position through the game's spawn utility, using its legacy golem
 * placement strategy. It reports only whether a golem appeared.
 */
package art.arcane.pepsied.villagerordinance.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.SpawnUtil;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;

public final class VillagerSpawnCompat {
    private VillagerSpawnCompat() {
    }

    /**
     * The three ranges bound the search area around origin. The method returns true when
     * `trySpawnMob` yields a mob and false when no golem was placed.
     */
    public static boolean trySpawnIronGolem(ServerLevel level, BlockPos origin, int horizontalRange, int verticalUpRange, int verticalDownRange) {
        return SpawnUtil.trySpawnMob(
                EntityType.IRON_GOLEM,
                EntitySpawnReason.MOB_SUMMONED,
                level,
                origin,
                horizontalRange,
                verticalUpRange,
                verticalDownRange,
                SpawnUtil.Strategy.LEGACY_IRON_GOLEM,
                false
        ).isPresent();
    }
}
