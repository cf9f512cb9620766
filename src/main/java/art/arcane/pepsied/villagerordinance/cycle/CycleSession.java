package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;
import java.util.UUID;

/**
 * One running auto-cycle. Rerolls come in bursts: a burst begins once tickDelay ticks have passed
 * since the last one, and goes on within its game tick for as long as the runtime keeps applying
 * rerolls. A reroll counts when the session is ticked again in the same game tick, that is after
 * the runtime applied it; one asked for but never applied is dropped on the next game tick.
 */
public final class CycleSession {
    private final VillagerTarget villager;
    private final UUID playerUuid;
    private final String professionId;
    private final int tickDelay;
    private final int maxRerolls;
    private final long maxDurationTicks;
    private final boolean dynamicRerollsPerTick;
    private final int fixedRerollsPerTick;
    /**
     * elapsedTicks() is resumedElapsedTicks plus the ticks since startGameTick; e.g. 200 resumed
     * ticks, a start at 1000 and a current tick of 1050 give 250.
     */
    private final long startGameTick;
    private final long resumedElapsedTicks;
    private ConditionNode conditionTree;
    private int rerollsUsed;
    private long currentGameTick;
    private long lastBurstGameTick;
    private int currentBurstRerolls;
    private int lastBurstRerolls;
    private boolean rerollPending;

    CycleSession(
        VillagerTarget villager,
        UUID playerUuid,
        ConditionNode conditionTree,
        String professionId,
        int tickDelay,
        int maxRerolls,
        long maxDurationTicks,
        boolean dynamicRerollsPerTick,
        int fixedRerollsPerTick,
        long startGameTick,
        int resumedRerolls,
        long resumedElapsedTicks
    ) {
        this.villager = Objects.requireNonNull(villager, "villager");
        this.playerUuid = Objects.requireNonNull(playerUuid, "playerUuid");
        this.conditionTree = Objects.requireNonNull(conditionTree, "conditionTree");
        this.professionId = Objects.requireNonNull(professionId, "professionId");
        this.tickDelay = tickDelay;
        this.maxRerolls = maxRerolls;
        this.maxDurationTicks = maxDurationTicks;
        this.dynamicRerollsPerTick = dynamicRerollsPerTick;
        this.fixedRerollsPerTick = fixedRerollsPerTick;
        this.startGameTick = startGameTick;
        // Negative resumed counters become 0, so a resumed session never starts below a fresh one.
        this.resumedElapsedTicks = Math.max(0L, resumedElapsedTicks);
        this.rerollsUsed = Math.max(0, resumedRerolls);
        this.currentGameTick = startGameTick;
        // The start counts as the last burst, so the first reroll comes tickDelay ticks later.
        this.lastBurstGameTick = startGameTick;
    }

    public VillagerTarget villager() {
        return this.villager;
    }

    public UUID playerUuid() {
        return this.playerUuid;
    }

    public ConditionNode conditionTree() {
        return this.conditionTree;
    }

    public boolean dynamicRerollsPerTick() {
        return this.dynamicRerollsPerTick;
    }

    /**
     * The fixed burst size, or in dynamic mode the size of the last burst (0 before the first).
     */
    public int rerollsPerTick() {
        return this.dynamicRerollsPerTick ? this.lastBurstRerolls : this.fixedRerollsPerTick;
    }

    public CycleViewState toViewState() {
        return this.viewState(true, null);
    }

    CycleViewState stoppedViewState(CycleViewState.CycleStopState stopState) {
        return this.viewState(false, Objects.requireNonNull(stopState, "stopState"));
    }

    String professionId() {
        return this.professionId;
    }

    int rerollsUsed() {
        return this.rerollsUsed;
    }

    int maxRerolls() {
        return this.maxRerolls;
    }

    long maxDurationTicks() {
        return this.maxDurationTicks;
    }

    long elapsedTicks() {
        // The max keeps elapsed time from shrinking when the session is moved to a tick earlier
        // than its start.
        return this.resumedElapsedTicks + Math.max(0L, this.currentGameTick - this.startGameTick);
    }

    void updateConditionTree(ConditionNode conditionTree) {
        this.conditionTree = Objects.requireNonNull(conditionTree, "conditionTree");
    }

    /**
     * Moves the session to the given game tick. A second call in the same game tick after a
     * reroll was asked for means the runtime applied it, so it is counted.
     */
    void advanceTo(long gameTick) {
        // A new game tick drops any reroll still pending, since the runtime did not apply it in
        // the tick it was asked for.
        if (gameTick != this.currentGameTick) {
            this.currentGameTick = gameTick;
            this.rerollPending = false;
            return;
        }
        if (this.rerollPending) {
            this.rerollPending = false;
            this.rerollsUsed++;
            this.currentBurstRerolls++;
            // In dynamic mode lastBurstRerolls follows the burst as it grows, so the view shows
            // the running burst size, not only a finished one.
            this.lastBurstRerolls = this.currentBurstRerolls;
        }
    }

    /**
     * Moves the session to the game tick it ends at. A reroll asked for but not yet applied is
     * not counted: a stop in the middle of a burst comes before the runtime applies it.
     */
    void endAt(long gameTick) {
        this.currentGameTick = gameTick;
        this.rerollPending = false;
    }

    /**
     * Asks for a reroll when a burst is running in this game tick or tickDelay ticks have passed
     * since the last burst began.
     */
    boolean requestReroll() {
        // A burst counts as running only after one of its rerolls was counted in this game tick.
        // E.g. with tickDelay 5 and a burst at tick 100, requests at ticks 101 to 104 are refused,
        // and tick 105 starts the next burst.
        boolean burstRunning = this.lastBurstGameTick == this.currentGameTick && this.currentBurstRerolls > 0;
        if (!burstRunning && this.currentGameTick - this.lastBurstGameTick < this.tickDelay) {
            return false;
        }
        // A burst whose first reroll is never applied still counts as begun, so the next try waits
        // another tickDelay ticks.
        if (!burstRunning) {
            this.lastBurstGameTick = this.currentGameTick;
            this.currentBurstRerolls = 0;
        }
        // Stays pending until the next advanceTo in the same game tick counts it, or a later tick
        // or endAt drops it.
        this.rerollPending = true;
        return true;
    }

    private CycleViewState viewState(boolean active, CycleViewState.CycleStopState lastStop) {
        return new CycleViewState(
            this.villager,
            active,
            this.rerollsUsed,
            this.elapsedTicks(),
            this.tickDelay,
            this.dynamicRerollsPerTick,
            this.rerollsPerTick(),
            this.maxRerolls,
            this.maxDurationTicks,
            active ? CycleViewState.CycleStatus.RUNNING : CycleViewState.CycleStatus.IDLE,
            false,
            lastStop,
            CycleViewState.NearestMatchProgress.empty(false)
        );
    }
}
