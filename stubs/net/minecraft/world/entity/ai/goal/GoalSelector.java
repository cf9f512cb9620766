// Plain stand-in for Minecraft's GoalSelector, which is not served here.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/**
 * A mob's goals by priority (lower runs first). Each tick running goals that may not continue
 * stop, then idle goals whose flags are free and that can be used start, then running goals tick.
 */
public class GoalSelector {
    private final List<WrappedGoal> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        this.goals.add(new WrappedGoal(priority, Objects.requireNonNull(goal, "goal")));
        this.goals.sort((left, right) -> Integer.compare(left.priority, right.priority));
    }

    public void removeGoal(Goal goal) {
        this.goals.removeIf(wrapped -> {
            if (wrapped.goal != goal) {
                return false;
            }
            if (wrapped.running) {
                wrapped.goal.stop();
            }
            return true;
        });
    }

    public void tick() {
        for (WrappedGoal wrapped : List.copyOf(this.goals)) {
            if (wrapped.running && !wrapped.goal.canContinueToUse()) {
                wrapped.running = false;
                wrapped.goal.stop();
            }
        }
        EnumSet<Goal.Flag> taken = EnumSet.noneOf(Goal.Flag.class);
        for (WrappedGoal wrapped : this.goals) {
            if (wrapped.running) {
                taken.addAll(wrapped.goal.getFlags());
            }
        }
        for (WrappedGoal wrapped : List.copyOf(this.goals)) {
            // A running goal is never interrupted here. Minecraft lets a higher-priority goal take
            // its flags when it can be interrupted.
            if (!wrapped.running && wrapped.goal.getFlags().stream().noneMatch(taken::contains) && wrapped.goal.canUse()) {
                wrapped.running = true;
                taken.addAll(wrapped.goal.getFlags());
                wrapped.goal.start();
            }
        }
        for (WrappedGoal wrapped : List.copyOf(this.goals)) {
            if (wrapped.running) {
                wrapped.goal.tick();
            }
        }
    }

    private static final class WrappedGoal {
        private final int priority;
        private final Goal goal;
        private boolean running;

        private WrappedGoal(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
