/*
 * Controls iron golem spawning by villagers using the server config. Attempts triggered by vanilla
 * enter through handleSpawnAttempt, and extra attempts come from tick when a custom interval is
 * set; both paths run the same trySpawnAttempt checks. These checks are, in order: the villager
 * wants a golem, no golem is near, a per-mode attempt slot can be reserved, and enough nearby
 * villagers also want one. ATTEMPT_TRACKERS is static state shared by every level, keyed by
 * villager UUID, and is only removed through forgetAttemptTracking or clearAttemptTracking.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.compat.VillagerSpawnCompat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.schedule.Activity;

public final class IronGolemSpawnHandler {

    /**
     * Threshold for classifyVanillaAttempt: a vanilla required count of 3 or less is read as a
     * panic attempt, and anything above, such as 5, as gossip.
     */
    static final int VANILLA_PANIC_REQUIRED_VILLAGERS = 3;
    static final int VANILLA_GOSSIP_REQUIRED_VILLAGERS = 5;

    /**
     * Size of the search box handed to VillagerSpawnCompat.trySpawnIronGolem around the villager's
     * block position.
     */
    private static final int GOLEM_SPAWN_SEARCH_HORIZONTAL_RANGE = 10;
    private static final int GOLEM_SPAWN_SEARCH_VERTICAL_UP_RANGE = 8;
    private static final int GOLEM_SPAWN_SEARCH_VERTICAL_DOWN_RANGE = 6;
    /**
     * Floor for the existing-golem scan, so a small configured detection range still scans at
     * least 10 blocks.
     */
    private static final double MIN_EXISTING_GOLEM_CHECK_RANGE = 10.0D;

    /**
     * Concurrent map of last-attempt ticks per villager UUID, filled lazily by reserveAttempt and
     * only for modes with a positive interval.
     */
    private static final Map<UUID, AttemptTracker> ATTEMPT_TRACKERS = new ConcurrentHashMap<>();

    enum SpawnMode {
        GOSSIP,
        PANIC
    }

    private IronGolemSpawnHandler() {
    }

    public static boolean ironGolemSpawnsDisabled() {
        return VillagerOrdinanceConfigState.server().ironGolemSpawnsDisabled();
    }

    public static boolean ironGolemSpawnsEnabled() {
        return VillagerOrdinanceConfigState.server().ironGolemSpawnsEnabled();
    }

    public static int spawnCooldownTicks() {
        return VillagerOrdinanceConfigState.server().ironGolemSpawnCooldownTicks();
    }

    public static double spawnDetectionRangeBlocks() {
        return VillagerOrdinanceConfigState.server().ironGolemSpawnDetectionRangeBlocks();
    }

    public static boolean requireRecentSleep() {
        return VillagerOrdinanceConfigState.server().ironGolemRequireRecentSleep();
    }

    public static int gossipSpawnAttemptIntervalTicks() {
        return VillagerOrdinanceConfigState.server().ironGolemGossipSpawnAttemptIntervalTicks();
    }

    public static int panicSpawnAttemptIntervalTicks() {
        return VillagerOrdinanceConfigState.server().ironGolemPanicSpawnAttemptIntervalTicks();
    }

    public static int gossipRequiredVillagers() {
        return VillagerOrdinanceConfigState.server().ironGolemGossipRequiredVillagers();
    }

    public static int panicRequiredVillagers() {
        return VillagerOrdinanceConfigState.server().ironGolemPanicRequiredVillagers();
    }

    /**
     * When both intervals are 0 or less, tick returns at once and only vanilla-triggered attempts
     * happen.
     */
    public static boolean hasCustomAttemptScheduling() {
        return gossipSpawnAttemptIntervalTicks() > 0 || panicSpawnAttemptIntervalTicks() > 0;
    }

    /**
     * The vanilla count only picks the mode; the count actually enforced comes from config for
     * that mode, e.g. vanilla passing 5 gives GOSSIP and then gossipRequiredVillagers().
     */
    public static boolean handleSpawnAttempt(Villager villager, ServerLevel level, long gameTime, int requiredVillagers) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(level, "level");

        SpawnMode mode = classifyVanillaAttempt(requiredVillagers);
        return trySpawnAttempt(villager, level, gameTime, mode, requiredVillagersForMode(mode));
    }

    /**
     * The mode follows the brain's PANIC activity, and a mode whose own interval is 0 or less is
     * skipped even if the other mode has one.
     */
    public static void tick(Villager villager, long gameTime) {
        Objects.requireNonNull(villager, "villager");

        if (!hasCustomAttemptScheduling()) {
            return;
        }
        if (!(villager.level() instanceof ServerLevel level) || ironGolemSpawnsDisabled()) {
            return;
        }

        SpawnMode mode = villager.getBrain().isActive(Activity.PANIC) ? SpawnMode.PANIC : SpawnMode.GOSSIP;
        if (spawnAttemptIntervalTicks(mode) <= 0) {
            return;
        }
        trySpawnAttempt(villager, level, gameTime, mode, requiredVillagersForMode(mode));
    }

    public static void forgetAttemptTracking(UUID villagerUuid) {
        if (villagerUuid != null) {
            ATTEMPT_TRACKERS.remove(villagerUuid);
        }
    }

    public static void clearAttemptTracking() {
        ATTEMPT_TRACKERS.clear();
    }

    /**
     * A cooldown of 0 or less erases the memory instead of setting it; otherwise the memory
     * expires after the configured number of ticks.
     */
    public static void markGolemDetected(LivingEntity entity) {
        Objects.requireNonNull(entity, "entity");
        int cooldownTicks = spawnCooldownTicks();
        if (cooldownTicks <= 0) {
            entity.getBrain().eraseMemory(MemoryModuleType.GOLEM_DETECTED_RECENTLY);
            return;
        }
        entity.getBrain().setMemoryWithExpiry(MemoryModuleType.GOLEM_DETECTED_RECENTLY, true, cooldownTicks);
    }

    static SpawnMode classifyVanillaAttempt(int requiredVillagers) {
        return requiredVillagers <= VANILLA_PANIC_REQUIRED_VILLAGERS
                ? SpawnMode.PANIC
                : SpawnMode.GOSSIP;
    }

    /**
     * Returns true and records gameTime when the mode's slot is free; -1 means no attempt yet.
     * Example: last gossip at 1000 with interval 600 refuses through 1599 and allows at 1600,
     * while panic is tracked separately.
     */
    static boolean reserveAttempt(UUID villagerUuid, SpawnMode mode, long gameTime, int intervalTicks) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(mode, "mode");

        // A non-positive interval always allows the attempt and records nothing.
        if (intervalTicks <= 0) {
            return true;
        }

        AttemptTracker tracker = ATTEMPT_TRACKERS.computeIfAbsent(villagerUuid, ignored -> new AttemptTracker());
        long lastAttemptTick = tracker.lastAttemptTick(mode);
        if (lastAttemptTick >= 0L && gameTime < lastAttemptTick + intervalTicks) {
            return false;
        }

        tracker.record(mode, gameTime);
        return true;
    }

    private static boolean trySpawnAttempt(Villager villager, ServerLevel level, long gameTime, SpawnMode mode, int requiredVillagers) {
        if (!villager.wantsToSpawnGolem(gameTime)) {
            return false;
        }

        // The box is inflated around the villager's own bounding box, so this list includes the
        // calling villager.
        List<Villager> nearbyVillagers = nearbyVillagers(villager, level);
        // The golem check runs before reserveAttempt, so an attempt blocked by an existing golem
        // does not use up the interval slot.
        if (hasNearbyIronGolem(villager, level)) {
            nearbyVillagers.forEach(IronGolemSpawnHandler::markGolemDetected);
            return false;
        }
        // Reserving before the head count means an attempt that fails for too few villagers still
        // waits out the full interval.
        if (!reserveAttempt(villager.getUUID(), mode, gameTime, spawnAttemptIntervalTicks(mode))) {
            return false;
        }

        // Clamped so a configured 0 or negative count still needs one eligible villager; the
        // caller itself can satisfy it.
        int requiredNearbyVillagers = Math.max(1, requiredVillagers);
        // limit stops the scan once enough are found. With a requirement of 3, the caller plus two
        // other willing villagers suffice.
        List<Villager> nearbyEligibleVillagers = nearbyVillagers.stream()
                .filter(candidate -> candidate.wantsToSpawnGolem(gameTime))
                .limit(requiredNearbyVillagers)
                .toList();
        if (nearbyEligibleVillagers.size() < requiredNearbyVillagers) {
            return false;
        }

        boolean spawned = VillagerSpawnCompat.trySpawnIronGolem(
                level,
                villager.blockPosition(),
                GOLEM_SPAWN_SEARCH_HORIZONTAL_RANGE,
                GOLEM_SPAWN_SEARCH_VERTICAL_UP_RANGE,
                GOLEM_SPAWN_SEARCH_VERTICAL_DOWN_RANGE
        );
        if (spawned) {
            // Every villager in range is marked, including those that did not want a golem.
            nearbyVillagers.forEach(IronGolemSpawnHandler::markGolemDetected);
        }
        return spawned;
    }

    private static List<Villager> nearbyVillagers(Villager villager, ServerLevel level) {
        double detectionRange = spawnDetectionRangeBlocks();
        return level.getEntitiesOfClass(
                Villager.class,
                villager.getBoundingBox().inflate(detectionRange, detectionRange, detectionRange)
        );
    }

    private static boolean hasNearbyIronGolem(Villager villager, ServerLevel level) {
        // Uses the larger of 10 and the detection range: a range of 6 scans 10 blocks, and a range
        // of 16 scans 16.
        double checkRange = Math.max(MIN_EXISTING_GOLEM_CHECK_RANGE, spawnDetectionRangeBlocks());
        return level.getEntitiesOfClass(
                        LivingEntity.class,
                        villager.getBoundingBox().inflate(checkRange, checkRange, checkRange)
                )
                .stream()
                .anyMatch(entity -> entity.getType() == EntityType.IRON_GOLEM);
    }

    private static int spawnAttemptIntervalTicks(SpawnMode mode) {
        return mode == SpawnMode.PANIC ? panicSpawnAttemptIntervalTicks() : gossipSpawnAttemptIntervalTicks();
    }

    private static int requiredVillagersForMode(SpawnMode mode) {
        return mode == SpawnMode.PANIC ? panicRequiredVillagers() : gossipRequiredVillagers();
    }

    /**
     * Holds separate gossip and panic timestamps so one mode's attempts never delay the other.
     */
    private static final class AttemptTracker {
        private long lastGossipAttemptTick = -1L;
        private long lastPanicAttemptTick = -1L;

        long lastAttemptTick(SpawnMode mode) {
            return mode == SpawnMode.PANIC ? lastPanicAttemptTick : lastGossipAttemptTick;
        }

        void record(SpawnMode mode, long gameTime) {
            if (mode == SpawnMode.PANIC) {
                lastPanicAttemptTick = gameTime;
                return;
            }
            lastGossipAttemptTick = gameTime;
        }
    }
}
