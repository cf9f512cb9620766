/*
 * Keeps the wandering trader's saved spawn countdown and spawn chance on configured rules instead
 * of the vanilla ones. Each call to tick reads the saved data and takes one of four paths. On the
 * first call it adopts and rescales the saved values. When the countdown has just jumped back to
 * the vanilla default, it resets or raises the chance stage. When the rules changed, it rescales
 * the remaining countdown. Otherwise it rewrites the expected chance. A success reported to
 * handleWanderingTraderSpawnAttempt counts only if its game tick equals the one tick reads, and
 * clear drops all state so the next tick adopts the saved values again.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.WanderingTraderData;

public final class WanderingTraderVisitRuntime
{
    private static final int VANILLA_DEFAULT_VISIT_DELAY_TICKS = 24000;
    private static final int VANILLA_BASE_SPAWN_CHANCE_PERCENT = 25;
    private static final int VANILLA_SPAWN_CHANCE_STEP_PERCENT = 25;
    /**
     * The vanilla spawner lowers the countdown by this much per check, so a last observed value at
     * or below it means that check ran out the period.
     */
    private static final int VANILLA_CUSTOM_SPAWNER_TICK_DELAY = 1200;
    /**
     * Recorded ticks are clamped to zero or more, so this value never matches a real tick.
     */
    private static final long NO_SUCCESSFUL_SPAWN_ATTEMPT_TICK = Long.MIN_VALUE;

    private Integer lastObservedDelay;
    private GameplayConfigModel.WanderingTraderVisitRules lastRules;
    /**
     * Number of cycles missed since the last successful spawn; the chance is base plus stage times
     * step, capped at the maximum.
     */
    private int chanceStage;
    private long lastSuccessfulSpawnAttemptGameTick = NO_SUCCESSFUL_SPAWN_ATTEMPT_TICK;

    public void handleWanderingTraderSpawnAttempt(long gameTick, boolean successfulSpawn)
    {
        if (successfulSpawn)
        {
            // Clamped the same way as in didTraderSpawnSuccessfullyThisTick, so a negative tick
            // still matches when compared.
            this.lastSuccessfulSpawnAttemptGameTick = Math.max(0L, gameTick);
        }
    }

    public void tick(MinecraftServer server)
    {
        Objects.requireNonNull(server, "server");
        long currentGameTick = Math.max(0L, server.getTickCount());
        WanderingTraderData traderData = server.getDataStorage()
                .computeIfAbsent(WanderingTraderData.TYPE);
        GameplayConfigModel.WanderingTraderVisitRules rules = VillagerOrdinanceConfigState.gameplay()
                .villagers().wanderingTraderVisits();

        int currentDelay = traderData.spawnDelay();
        int currentChance = traderData.spawnChance();
        // The first tick after creation or clear() adopts the saved countdown and chance. The
        // vanilla default period marks the game's own values, which are scaled from the vanilla
        // rules to the configured ones, e.g. 24000 becomes 6000. Any other countdown and chance were
        // written on the configured scale before a restart and are kept, at most one period.
        if (this.lastRules == null)
        {
            boolean vanillaScale = currentDelay == VANILLA_DEFAULT_VISIT_DELAY_TICKS;
            this.chanceStage = vanillaScale
                    ? inferInitialChanceStage(currentChance, VANILLA_BASE_SPAWN_CHANCE_PERCENT, VANILLA_SPAWN_CHANCE_STEP_PERCENT)
                    : inferInitialChanceStage(currentChance, rules.baseSpawnChancePercent(), rules.spawnChanceStepPercent());
            int initializedDelay = rescaleDelay(currentDelay, vanillaScale ? VANILLA_DEFAULT_VISIT_DELAY_TICKS : rules.visitDelayTicks(),
                    rules.visitDelayTicks());
            writeDelay(traderData, initializedDelay);
            writeChance(traderData, chanceForStage(this.chanceStage, rules));
            this.lastObservedDelay = initializedDelay;
            this.lastRules = rules;
            return;
        }

        boolean cycleResolved = cycleResolved(currentDelay, this.lastObservedDelay);
        if (cycleResolved)
        {
            // A success only counts if it was recorded with this same game tick; any earlier
            // success counts as a miss.
            boolean successfulSpawn = didTraderSpawnSuccessfullyThisTick(currentGameTick);
            if (successfulSpawn)
            {
                this.chanceStage = 0;
            }
            else if (chanceForStage(this.chanceStage, rules) < rules.maximumSpawnChancePercent())
            {
                this.chanceStage++;
            }

            // Replaces the vanilla default the game just wrote with the configured period.
            writeDelay(traderData, rules.visitDelayTicks());
            writeChance(traderData, chanceForStage(this.chanceStage, rules));
            this.lastObservedDelay = rules.visitDelayTicks();
            this.lastRules = rules;
            return;
        }

        if (!rules.equals(this.lastRules))
        {
            // Keeps the fraction of the period left, e.g. 12000 of 24000 becomes 3000 of 6000.
            int adjustedDelay = rescaleDelay(currentDelay, this.lastRules.visitDelayTicks(), rules.visitDelayTicks());
            writeDelay(traderData, adjustedDelay);
            writeChance(traderData, chanceForStage(this.chanceStage, rules));
            this.lastObservedDelay = adjustedDelay;
            this.lastRules = rules;
            return;
        }

        // The game may have written its own chance, so the stage's chance is written back whenever
        // the two differ.
        int expectedChance = chanceForStage(this.chanceStage, rules);
        if (currentChance != expectedChance)
        {
            writeChance(traderData, expectedChance);
        }
        this.lastObservedDelay = currentDelay;
        this.lastRules = rules;
    }

    public void clear()
    {
        this.lastObservedDelay = null;
        this.lastRules = null;
        this.chanceStage = 0;
        this.lastSuccessfulSpawnAttemptGameTick = NO_SUCCESSFUL_SPAWN_ATTEMPT_TICK;
    }

    // The vanilla spawner resets the delay to its default once an attempt has run out the countdown.
    static boolean cycleResolved(int currentDelay, Integer lastObservedDelay)
    {
        // A countdown of 24000 freshly written by this class was last observed at 24000, far above
        // 1200, so it is not taken for a reset.
        return currentDelay == VANILLA_DEFAULT_VISIT_DELAY_TICKS
                && lastObservedDelay != null
                && lastObservedDelay <= VANILLA_CUSTOM_SPAWNER_TICK_DELAY;
    }

    boolean didTraderSpawnSuccessfullyThisTick(long gameTick)
    {
        return this.lastSuccessfulSpawnAttemptGameTick == Math.max(0L, gameTick);
    }

    /**
     * Maps a saved chance to a stage of that base and step, e.g. 75 gives (75-25)/25 = 2 with the
     * vanilla 25 and 25; values at or below the base give 0, and a chance held at the maximum gives
     * the first stage that reaches it.
     */
    private int inferInitialChanceStage(int currentChance, int baseChance, int chanceStep)
    {
        if (currentChance <= baseChance)
        {
            return 0;
        }
        // Rounds up, e.g. a chance of 60 with base 25 and step 25 gives 35/25 = 1.4, so stage 2.
        return Math.max(0, (int) Math.ceil(
                (currentChance - baseChance)
                        / (double) chanceStep));
    }

    private int chanceForStage(int stage, GameplayConfigModel.WanderingTraderVisitRules rules)
    {
        // Computed as a long so a large stage times step cannot overflow before the clamp between
        // base and maximum.
        long candidate = rules.baseSpawnChancePercent()
                + (long) Math.max(0, stage) * rules.spawnChanceStepPercent();
        return Math.max(rules.baseSpawnChancePercent(),
                Math.min(rules.maximumSpawnChancePercent(), (int) candidate));
    }

    private int rescaleDelay(int currentDelay, int oldConfiguredDelay, int newConfiguredDelay)
    {
        // A countdown already at or below zero starts a full configured period.
        if (currentDelay <= 0)
        {
            return newConfiguredDelay;
        }

        // The floor of 1 avoids dividing by zero, and the clamp maps a countdown longer than the
        // old period to at most the full new period.
        int safeOldDelay = Math.max(1, oldConfiguredDelay);
        double remainingRatio = Math.max(0.0D, Math.min(1.0D,
                currentDelay / (double) safeOldDelay));
        int adjustedDelay = (int) Math.round(newConfiguredDelay * remainingRatio);
        // Never returns zero, so a rescaled countdown does not end the period at once.
        return Math.max(1, adjustedDelay);
    }

    private void writeDelay(WanderingTraderData traderData, int delay)
    {
        traderData.setSpawnDelay(delay);
    }

    private void writeChance(WanderingTraderData traderData, int chance)
    {
        traderData.setSpawnChance(chance);
    }
}
