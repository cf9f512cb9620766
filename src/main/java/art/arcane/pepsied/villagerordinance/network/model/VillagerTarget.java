package art.arcane.pepsied.villagerordinance.network.model;

import java.util.Objects;
import java.util.UUID;

/**
 * Names one villager across client and server: its UUID, its entity id in the level, and where it
 * stood when the target was taken.
 */
public record VillagerTarget(
    UUID villagerUuid,
    int entityId,
    WorldPosition worldPosition
) {
    /**
     * Only the UUID and position are required; entityId is a plain int with no range check.
     */
    public VillagerTarget {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(worldPosition, "worldPosition");
    }

    /**
     * A block position in a dimension named by its id, for example "minecraft:overworld".
     */
    public record WorldPosition(
        String dimensionId,
        int x,
        int y,
        int z
    ) {
        /**
         * dimensionId must be present, but its form is not checked.
         */
        public WorldPosition {
            Objects.requireNonNull(dimensionId, "dimensionId");
        }
    }
}
