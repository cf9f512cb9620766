package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * How curing a zombie villager works: whether a golden apple cures without Weakness, how long the
 * cure takes (instant, or between minimumCureTicks and maximumCureTicks), whether the curing
 * player's discount grows with each cure up to maximumDiscountStacks, and whether the villager
 * keeps the zombie's biome type.
 */
public record ZombieVillagerCurePolicy(
    boolean allowCuringWithoutWeakness,
    boolean instantCure,
    int minimumCureTicks,
    int maximumCureTicks,
    boolean stackableDiscountsEnabled,
    int maximumDiscountStacks,
    boolean preserveZombieVillagerBiomeTypeOnCure
) {
    /**
     * The gossip one cure gives the curing player in the game: major positive 20, minor positive
     * 25. A discount stack is one cure's worth of both.
     */
    static final int MAJOR_POSITIVE_PER_CURE = 20;
    static final int MINOR_POSITIVE_PER_CURE = 25;

    public ZombieVillagerCurePolicy {
        // The runtime rolls nextInt(max - min + 1) and caps running timers at the maximum, so the
        // range must be positive and ordered.
        minimumCureTicks = Math.max(1, minimumCureTicks);
        // A maximum below the minimum is raised to it, so a range of 6000 to 3000 becomes a fixed
        // 6000.
        maximumCureTicks = Math.max(minimumCureTicks, maximumCureTicks);
        // At least one stack, so a cure always has a stack to reach.
        maximumDiscountStacks = Math.max(1, maximumDiscountStacks);
    }

    public static ZombieVillagerCurePolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        GameplayConfigModel.ZombieCureRules cures = gameplayConfig.villagers().zombieCures();
        return new ZombieVillagerCurePolicy(
            cures.allowCuringWithoutWeakness(),
            cures.instantCure(),
            cures.minimumCureTicks(),
            cures.maximumCureTicks(),
            cures.stackableDiscountsEnabled(),
            cures.maximumDiscountStacks(),
            cures.preserveZombieVillagerBiomeTypeOnCure()
        );
    }

    /**
     * The conversion time for a cure that has just started: 0 when instant, otherwise the minimum
     * plus the random offset, kept within the configured range. With 3600 to 6000, offset 1000
     * gives 4600 and offset 5000 gives 6000.
     */
    public int configuredStartTicks(int randomOffset) {
        if (this.instantCure) {
            return 0;
        }
        // Summed as long so a huge offset cannot overflow before the cap; a negative offset counts
        // as zero.
        long ticks = (long) this.minimumCureTicks + Math.max(0, randomOffset);
        return (int) Math.min(this.maximumCureTicks, ticks);
    }

    /**
     * A cure already running when loaded keeps its time left, capped at the maximum.
     */
    public int clampOngoingTicks(int currentTicks) {
        // A negative timer becomes 0; anything above the maximum is cut down to it.
        return Math.max(0, Math.min(this.maximumCureTicks, currentTicks));
    }

    /**
     * Counts the cures a player's gossip shows. Major positive gossip does not fade, minor does,
     * so the larger of the two counts is taken.
     */
    public int inferExistingDiscountStacks(int majorPositive, int minorPositive) {
        // Example: major 40 and minor 25 give max(2, 1) = 2 stacks; integer division drops partial
        // cures.
        return Math.max(0, Math.max(majorPositive / MAJOR_POSITIVE_PER_CURE, minorPositive / MINOR_POSITIVE_PER_CURE));
    }

    public int targetDiscountStacksAfterCure(int previousStacks) {
        // Adds one cure and caps it: with a maximum of 3, 3 previous stacks stay 3.
        return Math.min(this.maximumDiscountStacks, Math.max(0, previousStacks) + 1);
    }

    /**
     * Example: 3 stacks give 60.
     */
    public int majorPositiveRawValueForStacks(int stacks) {
        return Math.max(0, stacks) * MAJOR_POSITIVE_PER_CURE;
    }

    /**
     * Example: 3 stacks give 75.
     */
    public int minorPositiveRawValueForStacks(int stacks) {
        return Math.max(0, stacks) * MINOR_POSITIVE_PER_CURE;
    }
}
