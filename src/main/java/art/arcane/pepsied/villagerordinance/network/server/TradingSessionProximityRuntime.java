/*
 * Keeps a villager facing its trading partner and walking toward them while they are more than 2.5
 * blocks away, and stops its navigation once it is close enough. Distances are compared as squared
 * values, and the two public predicates split the range at the same threshold.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import java.util.Objects;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

final class TradingSessionProximityRuntime {
    static final double FOLLOW_SPEED = 0.5D;
    static final double CLOSE_FOLLOW_DISTANCE_BLOCKS = 2.5D;
    /**
     * Squared threshold, 2.5 × 2.5 = 6.25, so callers can compare it directly with distanceToSqr
     * and avoid a square root.
     */
    static final double CLOSE_FOLLOW_DISTANCE_SQ = CLOSE_FOLLOW_DISTANCE_BLOCKS * CLOSE_FOLLOW_DISTANCE_BLOCKS;

    private TradingSessionProximityRuntime() {
    }

    static void maintainTradingProximity(Villager villager, Player player) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(player, "player");
        // When the player is in another level, the villager only stops navigating; it does not
        // look at the player or path toward them.
        if (player.level() != villager.level()) {
            villager.getNavigation().stop();
            return;
        }
        // Turns the head toward the player with a fixed 30-degree turn limit and the villager's
        // own maximum pitch.
        villager.getLookControl().setLookAt(player, 30.0F, villager.getMaxHeadXRot());
        if (shouldMoveTowardPlayer(villager.distanceToSqr(player))) {
            villager.getNavigation().moveTo(player, FOLLOW_SPEED);
            return;
        }
        villager.getNavigation().stop();
    }

    /**
     * Strictly beyond the threshold: a squared distance of 7.0 moves the villager, while exactly
     * 6.25 does not. This is the exact complement of withinCloseFollowDistance.
     */
    static boolean shouldMoveTowardPlayer(double distanceSq) {
        validateDistanceSq(distanceSq);
        return distanceSq > CLOSE_FOLLOW_DISTANCE_SQ;
    }

    static boolean withinCloseFollowDistance(double distanceSq) {
        validateDistanceSq(distanceSq);
        return distanceSq <= CLOSE_FOLLOW_DISTANCE_SQ;
    }

    /**
     * A negative squared distance is impossible, so it is rejected with an exception rather than
     * treated as close.
     */
    private static void validateDistanceSq(double distanceSq) {
        if (distanceSq < 0.0D) {
            throw new IllegalArgumentException("distanceSq must be >= 0");
        }
    }
}
