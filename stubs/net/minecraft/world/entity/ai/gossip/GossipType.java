// Plain stand-in for Minecraft's GossipType, which is not served here.
package net.minecraft.world.entity.ai.gossip;

import java.util.Arrays;
import java.util.Optional;

/**
 * A kind of gossip villagers share about an entity; weight is how much one point counts toward
 * reputation, max the highest value one villager holds.
 */
public enum GossipType {
    MAJOR_NEGATIVE("major_negative", -5, 100),
    MINOR_NEGATIVE("minor_negative", -1, 200),
    MINOR_POSITIVE("minor_positive", 1, 200),
    MAJOR_POSITIVE("major_positive", 5, 100),
    TRADING("trading", 1, 25);

    /**
     * Unlike Minecraft's GossipType, no type here has its own decay.
     */
    public final String id;
    public final int weight;
    public final int max;

    GossipType(String id, int weight, int max) {
        this.id = id;
        this.weight = weight;
        this.max = max;
    }

    public String getSerializedName() {
        return this.id;
    }

    public static Optional<GossipType> byName(String id) {
        return Arrays.stream(values()).filter(type -> type.id.equals(id)).findFirst();
    }
}
