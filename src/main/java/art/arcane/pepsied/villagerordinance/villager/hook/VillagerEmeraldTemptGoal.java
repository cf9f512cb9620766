/*
 * Defines an AI goal that makes a villager look at and walk toward the nearest living,
 * non-spectator player within 10 blocks who holds an emerald in either hand. canUse picks the
 * target afresh on each activation, and canContinueToUse rechecks range, the emerald and the
 * villager's own state every time. tick keeps turning and moving toward the target, and stop
 * clears the target and halts navigation.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import java.util.EnumSet;

import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class VillagerEmeraldTemptGoal extends Goal {

    private static final double FOLLOW_SPEED = 0.5D;
    private static final double FOLLOW_RANGE_BLOCKS = 10.0D;
    /**
     * Squared distances are compared directly, so no square roots are taken.
     */
    private static final double FOLLOW_RANGE_SQ = FOLLOW_RANGE_BLOCKS * FOLLOW_RANGE_BLOCKS;
    private static final double STOP_DISTANCE_BLOCKS = 2.5D;
    private static final double STOP_DISTANCE_SQ = STOP_DISTANCE_BLOCKS * STOP_DISTANCE_BLOCKS;

    private final Villager villager;
    private Player targetPlayer;

    VillagerEmeraldTemptGoal(Villager villager) {
        this.villager = villager;
        // With MOVE and LOOK claimed, the goal selector will not run this goal alongside other
        // goals that hold those controls.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        this.targetPlayer = nearestEmeraldHoldingPlayer();
        return this.targetPlayer != null;
    }

    @Override
    public boolean canContinueToUse() {
        // Checking shouldFollowNow here makes the goal end as soon as the villager starts trading
        // or sleeping.
        if (!shouldFollowNow() || this.targetPlayer == null || !this.targetPlayer.isAlive() || this.targetPlayer.isSpectator()) {
            return false;
        }
        if (this.villager.distanceToSqr(this.targetPlayer) > FOLLOW_RANGE_SQ) {
            return false;
        }
        return holdsEmerald(this.targetPlayer);
    }

    @Override
    public void start() {
        moveTowardTarget();
    }

    @Override
    public void stop() {
        this.targetPlayer = null;
        this.villager.getNavigation().stop();
    }

    @Override
    public void tick() {
        if (this.targetPlayer == null) {
            return;
        }
        this.villager.getLookControl().setLookAt(this.targetPlayer, 30.0F, this.villager.getMaxHeadXRot());
        moveTowardTarget();
    }

    private void moveTowardTarget() {
        if (this.targetPlayer == null) {
            return;
        }
        // Within 2.5 blocks navigation is halted so the villager stops short of the player; since
        // tick calls this every tick, movement resumes once the player steps away.
        if (this.villager.distanceToSqr(this.targetPlayer) <= STOP_DISTANCE_SQ) {
            this.villager.getNavigation().stop();
            return;
        }
        this.villager.getNavigation().moveTo(this.targetPlayer, FOLLOW_SPEED);
    }

    private Player nearestEmeraldHoldingPlayer() {
        if (!shouldFollowNow()) {
            return null;
        }

        Player nearest = null;
        // Starting the best distance at the range squared keeps players beyond 10 blocks from
        // being chosen. Because only strictly farther players are skipped, a later player at an
        // equal distance replaces an earlier one.
        double nearestDistanceSq = FOLLOW_RANGE_SQ;
        for (Player player : this.villager.level().players()) {
            if (player == null || !player.isAlive() || player.isSpectator() || !holdsEmerald(player)) {
                continue;
            }
            double distanceSq = this.villager.distanceToSqr(player);
            if (distanceSq > nearestDistanceSq) {
                continue;
            }
            nearest = player;
            nearestDistanceSq = distanceSq;
        }
        return nearest;
    }

    private boolean shouldFollowNow() {
        return this.villager.isAlive()
                && !this.villager.isRemoved()
                && !this.villager.isTrading()
                && !this.villager.isSleeping();
    }

    private boolean holdsEmerald(Player player) {
        return isEmerald(player.getMainHandItem()) || isEmerald(player.getOffhandItem());
    }

    /**
     * Empty stacks are rejected before the item check.
     */
    private boolean isEmerald(ItemStack stack) {
        return !stack.isEmpty() && stack.is(Items.EMERALD);
    }
}
