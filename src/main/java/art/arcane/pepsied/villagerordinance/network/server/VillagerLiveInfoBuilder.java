/*
 * Builds a diagnostic snapshot of one villager on the server. The snapshot covers breeding, work,
 * restock, iron golem, reputation, pricing and inventory details, each turned into numbers and
 * status text. build gathers these from one helper after another and passes the work result into
 * the restock step, so the restock text can mention blocked workstation pathing. Private Villager
 * fields are read by reflection through Field handles that are resolved once when the class loads.
 * The only mutable state is a cache of workstation path results keyed by villager UUID, which
 * evict and clear prune.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.villager.hook.IronGolemSpawnHandler;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;

/**
 * One instance holds the reachability cache, so the same builder should serve repeated builds for
 * cache hits to happen.
 */
final class VillagerLiveInfoBuilder {
    /**
     * A LAST_SLEPT memory younger than this counts as recent sleep. At 20 ticks per second that is
     * 1200 seconds.
     */
    private static final long GOLEM_SLEEP_WINDOW_TICKS = 24000L;
    /**
     * The bound is inclusive: a path result stored at tick 100 is reused through tick 120 and
     * recomputed at tick 121.
     */
    private static final long WORKSTATION_REACHABILITY_CACHE_TTL_TICKS = 20L;
    /**
     * These three handles are required and are resolved once at class load; every build reads them
     * with intField or longField.
     */
    private static final Field FOOD_LEVEL_FIELD = resolveVillagerField("foodLevel");
    private static final Field LAST_RESTOCK_GAME_TIME_FIELD = resolveVillagerField("lastRestockGameTime");
    private static final Field NUMBER_OF_RESTOCKS_TODAY_FIELD = resolveVillagerField("numberOfRestocksToday");
    /**
     * This field may be absent, so it can be null. restockInfo checks for null before reading it
     * and then skips the day-reset logic.
     */
    private static final Field LAST_RESTOCK_CHECK_DAY_TIME_FIELD = VillagerRuntimeCompat.resolveOptionalVillagerField("lastRestockCheckDayTime");
    /**
     * Entries are keyed by villager UUID and replaced on each recomputation. They stay until
     * evict, clear or an overwrite removes them.
     */
    private final Map<UUID, WorkstationReachabilityCache> workstationReachabilityCache = new ConcurrentHashMap<>();

    /**
     * villager and target must not be null, but player may be null. A null player makes the
     * reputation and pricing sections return a single placeholder line. The two action flags are
     * copied straight into the result.
     */
    VillagerInfoState build(Villager villager, VillagerTarget target, ServerPlayer player, boolean emptyInventoryActionEnabled, boolean pickupActionEnabled) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(target, "target");

        BreedingInfo breeding = breedingInfo(villager);
        WorkInfo work = workInfo(villager);
        // The restock step takes the work result so its status can note blocked pathing without
        // computing a second path.
        RestockInfo restock = restockInfo(villager, work);
        List<String> golemLines = ironGolemInfoLines(villager);
        ReputationInfo reputation = reputationInfo(villager, player);
        List<String> pricingLines = pricingBreakdownLines(villager, player);
        List<ItemStackSnapshot> inventory = inventorySlots(villager);
        return new VillagerInfoState(
                target,
                breeding.willingToBreed(),
                breeding.cooldownSeconds(),
                breeding.babyGrowthSeconds(),
                breeding.missingRequirements(),
                work.canWorkAtWorkstation(),
                work.status(),
                restock.secondsUntilReady(),
                restock.status(),
                golemLines,
                reputation.totalReputation(),
                reputation.gossipLines(),
                pricingLines,
                inventory,
                emptyInventoryActionEnabled,
                pickupActionEnabled
        );
    }

    /**
     * A positive age is the breeding cooldown and a negative age is the remaining baby growth. For
     * example, age -2400 gives 120 growth seconds and 0 cooldown seconds. The villager is reported
     * as willing only when no requirement message was added.
     */
    private BreedingInfo breedingInfo(Villager villager) {
        List<String> missing = new ArrayList<>();
        int age = villager.getAge();
        long breedingCooldownTicks = age > 0 ? age : 0L;
        long babyGrowthTicks = age < 0 ? -(long) age : 0L;

        int remainingFood = foodLevel(villager);
        int foodPointsInInventory = countFoodPointsInInventory(villager);
        // Stored food and inventory food are summed against a threshold of 12. For example, a
        // stored level of 4 plus inventory items worth 9 points gives 13, which passes.
        int totalFoodPoints = remainingFood + foodPointsInInventory;
        ChildBedCapacityInfo bedCapacity = childBedCapacity(villager);

        // The else-if means the cooldown message only appears for adults. A baby gets the baby
        // message instead.
        if (villager.isBaby()) {
            missing.add("Villager is a baby.");
        } else if (age > 0) {
            missing.add("Breeding cooldown active (" + ticksToSecondsCeil(age) + "s remaining).");
        }

        if (villager.isSleeping()) {
            missing.add("Villager is sleeping.");
        }

        if (totalFoodPoints < 12) {
            missing.add("Needs more food (" + totalFoodPoints + "/12 food points).");
        }

        // This check fails unless there are strictly more home beds than living villagers within
        // 48 blocks.
        if (!bedCapacity.hasCapacity()) {
            missing.add("No vacant bed for a child (beds: " + bedCapacity.homeBedCount() + ", villagers: " + bedCapacity.nearbyVillagerCount() + ").");
        }

        boolean willing = missing.isEmpty();
        long cooldownSeconds = ticksToSecondsCeil(breedingCooldownTicks);
        long growthSeconds = ticksToSecondsCeil(babyGrowthTicks);
        // The list is copied so the record holds an unmodifiable list.
        return new BreedingInfo(willing, cooldownSeconds, growthSeconds, List.copyOf(missing));
    }

    /**
     * Checks run in order, and the first failure returns its message. The dimension check comes
     * before the POI lookup because the POI manager belongs to the villager's own level. The path
     * check runs last because it is the costly step.
     */
    private WorkInfo workInfo(Villager villager) {
        Holder<VillagerProfession> professionHolder = villager.getVillagerData().profession();
        if (professionHolder.is(VillagerProfession.NONE)) {
            return new WorkInfo(false, "Villager is unemployed.");
        }
        if (professionHolder.is(VillagerProfession.NITWIT)) {
            return new WorkInfo(false, "Villager is a nitwit and cannot work.");
        }

        Optional<GlobalPos> jobSite = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        if (jobSite.isEmpty()) {
            return new WorkInfo(false, "No job site is linked.");
        }

        GlobalPos jobSiteGlobal = jobSite.get();
        if (!villager.level().dimension().equals(jobSiteGlobal.dimension())) {
            return new WorkInfo(false, "Linked job site is in another dimension.");
        }

        ServerLevel serverLevel = serverLevel(villager);
        Optional<Holder<PoiType>> poi = serverLevel.getPoiManager().getType(jobSiteGlobal.pos());
        if (poi.isEmpty()) {
            return new WorkInfo(false, "Linked workstation no longer exists.");
        }

        VillagerProfession profession = professionHolder.value();
        // The profession's heldJobSite predicate decides whether the POI at the linked position
        // fits this profession.
        if (!profession.heldJobSite().test(poi.get())) {
            return new WorkInfo(false, "Linked workstation does not match the villager's profession.");
        }

        PoiType poiType = poi.get().value();
        // A path is created with the POI type's validRange as the accepted distance. The result
        // goes through the 20-tick cache.
        boolean canPath = canReachPoi(villager, jobSiteGlobal.pos(), poiType.validRange());
        if (!canPath) {
            return new WorkInfo(false, "Villager cannot path to workstation @ " + blockPosText(jobSiteGlobal.pos()) + ".");
        }
        return new WorkInfo(true, "Villager can path to workstation @ " + blockPosText(jobSiteGlobal.pos()) + ".");
    }

    /**
     * When no offer needs restocking, the step returns 0 seconds and skips every time calculation.
     */
    private RestockInfo restockInfo(Villager villager, WorkInfo workInfo) {
        if (!needsRestock(villager)) {
            return new RestockInfo(0L, "No visible offers currently need restocking.");
        }

        long gameTime = villager.level().getGameTime();
        long dayTime = villager.level().getOverworldClockTime();
        long lastRestockGameTime = longField(villager, LAST_RESTOCK_GAME_TIME_FIELD);
        int restocksToday = intField(villager, NUMBER_OF_RESTOCKS_TODAY_FIELD);
        // A missing field yields 0, and the new-day test below then stays false.
        long lastRestockCheckDayTime = LAST_RESTOCK_CHECK_DAY_TIME_FIELD == null
                ? 0L
                : longField(villager, LAST_RESTOCK_CHECK_DAY_TIME_FIELD);
        // A new day since the last restock check resets the daily restock counter
        boolean newDaySinceLastRestockCheck = LAST_RESTOCK_CHECK_DAY_TIME_FIELD != null
                && lastRestockCheckDayTime > 0L
                && (dayTime / 24000L) > (lastRestockCheckDayTime / 24000L);
        // After a day boundary, the last restock is treated as happening now with a count of 0.
        // The count-zero branch then makes the villager eligible at once.
        long effectiveLastRestockGameTime = newDaySinceLastRestockCheck ? gameTime : lastRestockGameTime;
        int effectiveRestocksToday = newDaySinceLastRestockCheck ? 0 : restocksToday;

        // This mirrors the shown rule: any restock is allowed when none has happened today, and a
        // second is allowed only more than 2400 ticks after the last one. Two per day is the cap,
        // until the count resets more than 12000 ticks after the last restock.
        boolean eligibleNow = effectiveRestocksToday == 0
                || (effectiveRestocksToday < 2 && gameTime > effectiveLastRestockGameTime + 2400L)
                || gameTime > effectiveLastRestockGameTime + 12000L;
        if (eligibleNow) {
            String status = workInfo.canWorkAtWorkstation()
                    ? "Vanilla restock window is open now."
                    : "Restock window is open, but workstation pathing is currently blocked.";
            return new RestockInfo(0L, status);
        }

        // Waiting time is the shorter of the next-window delay and the time to the next day
        // boundary. The +1 targets the first tick strictly past each threshold. For example, with
        // 1 restock at tick 10000, game time 11000 and day time 5000, the daily reset is
        // min(11001, 19000) = 11001. The wait is then min(1401, 11001) = 1401 ticks, shown as 71
        // seconds.
        long ticksUntilNextDay = ticksUntilNextDayBoundary(dayTime);
        long dailyResetTicksRemaining = Math.min(
                Math.max(0L, effectiveLastRestockGameTime + 12001L - gameTime),
                ticksUntilNextDay
        );
        long ticksUntilReset;
        // Below the cap of two restocks, the short 2400-tick window can open first. At the cap,
        // only the daily reset or the day boundary applies.
        if (effectiveRestocksToday < 2) {
            ticksUntilReset = Math.min(
                    Math.max(0L, effectiveLastRestockGameTime + 2401L - gameTime),
                    dailyResetTicksRemaining
            );
        } else {
            ticksUntilReset = dailyResetTicksRemaining;
        }

        String status = effectiveRestocksToday >= 2
                ? "Waiting for the next vanilla restock reset."
                : "Waiting for the next vanilla restock window.";
        // Blocked pathing is added to the message but does not change the countdown.
        if (!workInfo.canWorkAtWorkstation()) {
            status = status + " Workstation pathing is currently blocked.";
        }
        return new RestockInfo(ticksToSecondsCeil(ticksUntilReset), status);
    }

    /**
     * Total reputation comes from the villager itself. The per-gossip lines are sorted by
     * serialized name so the order stays stable between builds.
     */
    private ReputationInfo reputationInfo(Villager villager, ServerPlayer player) {
        if (player == null) {
            return new ReputationInfo(0, List.of("No player-specific reputation data."));
        }

        UUID playerId = player.getUUID();
        int totalReputation = villager.getPlayerReputation(player);
        Map<UUID, Object2IntMap<GossipType>> allGossips = villager.getGossips().getGossipEntries();
        Object2IntMap<GossipType> playerGossips = allGossips.get(playerId);
        if (playerGossips == null || playerGossips.isEmpty()) {
            return new ReputationInfo(totalReputation, List.of("No player-specific gossips."));
        }

        List<GossipType> gossipTypes = playerGossips.object2IntEntrySet().stream()
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparing(GossipType::getSerializedName))
                .toList();
        List<String> gossipLines = new ArrayList<>(gossipTypes.size());
        for (GossipType gossipType : gossipTypes) {
            int rawValue = playerGossips.getInt(gossipType);
            // Each weighted value is the raw value times the gossip type's weight. For example,
            // raw 4 with weight 5 is shown as "weighted +20".
            int weightedValue = rawValue * gossipType.weight;
            gossipLines.add(gossipType.getSerializedName() + ": raw " + rawValue + ", weighted " + signed(weightedValue));
        }
        return new ReputationInfo(totalReputation, List.copyOf(gossipLines));
    }

    /**
     * The section is always eight lines, plus a ninth with the remaining sleep window when the
     * villager slept recently. The nearby count reuses the same wantsToSpawnGolem test that this
     * villager's own line uses.
     */
    private List<String> ironGolemInfoLines(Villager villager) {
        long gameTime = villager.level().getGameTime();
        double spawnRange = IronGolemSpawnHandler.spawnDetectionRangeBlocks();
        boolean recentlyDetectedGolem = villager.getBrain().hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY);
        long recentDetectedCooldownTicks = recentlyDetectedGolem
                ? villager.getBrain().getTimeUntilExpiry(MemoryModuleType.GOLEM_DETECTED_RECENTLY)
                : 0L;
        boolean canSpawnGolem = villager.wantsToSpawnGolem(gameTime);
        int nearbyEligibleSummoners = nearbyEligibleGolemSummoners(villager, spawnRange, gameTime);
        GolemSleepInfo sleepInfo = golemSleepInfo(villager, gameTime);

        List<String> lines = new ArrayList<>();
        lines.add("Spawns Enabled: " + yesNo(IronGolemSpawnHandler.ironGolemSpawnsEnabled()));
        lines.add("Personal Checks: " + yesNo(canSpawnGolem));
        lines.add("Nearby Eligible Villagers: " + nearbyEligibleSummoners + " (includes this villager when eligible)");
        lines.add("Panic Group: " + nearbyEligibleSummoners + "/" + IronGolemSpawnHandler.panicRequiredVillagers() + " ready");
        lines.add("Gossip Group: " + nearbyEligibleSummoners + "/" + IronGolemSpawnHandler.gossipRequiredVillagers() + " ready");
        lines.add("Panic Attempt Interval: " + formatAttemptInterval(IronGolemSpawnHandler.panicSpawnAttemptIntervalTicks()));
        lines.add("Gossip Attempt Interval: " + formatAttemptInterval(IronGolemSpawnHandler.gossipSpawnAttemptIntervalTicks()));
        if (sleepInfo.lastSleptSecondsAgo() < 0L) {
            lines.add("Last Slept: Never recorded.");
        } else {
            lines.add("Last Slept: " + sleepInfo.lastSleptSecondsAgo() + "s ago");
        }
        lines.add("Slept Recently: " + yesNo(sleepInfo.sleptRecently()));
        if (sleepInfo.sleptRecently()) {
            lines.add("Sleep Window Remaining: " + sleepInfo.sleepWindowRemainingSeconds() + "s");
        }
        lines.add("Recent Golem Memory: " + recentGolemMemoryStatus(recentlyDetectedGolem, recentDetectedCooldownTicks));
        return List.copyOf(lines);
    }

    /**
     * Long.MAX_VALUE is treated as having no known expiry, and zero or less as active without a
     * countdown. Otherwise seconds are rounded up, so 45 ticks gives "45t / 3s remaining".
     */
    static String recentGolemMemoryStatus(boolean memoryPresent, long cooldownTicksRemaining) {
        if (!memoryPresent) {
            return "inactive";
        }
        if (cooldownTicksRemaining == Long.MAX_VALUE) {
            return "active (expiry unavailable)";
        }
        if (cooldownTicksRemaining <= 0L) {
            return "active";
        }
        long seconds = (cooldownTicksRemaining + 19L) / 20L;
        return cooldownTicksRemaining + "t / " + seconds + "s remaining";
    }

    /**
     * Each offer gets four lines, plus a fifth when base + demand + special differs from the
     * current cost. The special price difference is split into the reputation part, the hero part
     * and an "Other" remainder. For example, with base 16, reputation 20, multiplier 0.2 and hero
     * amplifier 0, Rep is -4 and Hero is -max(floor(4.8), 1) = -4. A special of -10 then leaves
     * Other at -2.
     */
    private List<String> pricingBreakdownLines(Villager villager, ServerPlayer player) {
        if (player == null) {
            return List.of("No player-specific pricing data.");
        }
        if (villager.getOffers().isEmpty()) {
            return List.of("No visible offers to analyze.");
        }

        int reputation = villager.getPlayerReputation(player);
        MobEffectInstance heroEffect = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
        // -1 marks the absence of the effect, because amplifier 0 is the first effect level and
        // must still give a discount.
        int heroAmplifier = heroEffect == null ? -1 : heroEffect.getAmplifier();

        List<String> lines = new ArrayList<>();
        // Offers are numbered from 1 in the order getOffers returns them.
        int offerIndex = 1;
        for (MerchantOffer offer : villager.getOffers()) {
            int baseCost = offer.getBaseCostA().getCount();
            int finalCost = offer.getCostA().getCount();

            // Negative demand is clamped so the bonus is never below 0.
            int demandBonus = Math.max(0, Mth.floor(baseCost * offer.getDemand() * offer.getPriceMultiplier()));
            int reputationDiscount = reputation == 0 ? 0 : -Mth.floor(reputation * offer.getPriceMultiplier());
            int heroDiscount = heroAmplifier < 0
                    ? 0
                    : -Math.max((int) Math.floor((0.3D + (0.0625D * heroAmplifier)) * baseCost), 1);
            int specialPriceDiff = offer.getSpecialPriceDiff();
            int appliedOtherAdjustment = specialPriceDiff - reputationDiscount - heroDiscount;

            int rawCost = baseCost + demandBonus + specialPriceDiff;

            lines.add("Offer " + offerIndex + " (" + offer.getResult().getHoverName().getString() + ")");
            lines.add("  Base " + baseCost + " -> Current " + finalCost + " " + offer.getCostA().getHoverName().getString());
            lines.add("  Demand " + signed(demandBonus) + ", Special " + signed(specialPriceDiff) + " (Rep " + signed(reputationDiscount) + ", Hero " + signed(heroDiscount) + ", Other " + signed(appliedOtherAdjustment) + ")");
            lines.add("  Uses " + offer.getUses() + "/" + offer.getMaxUses() + ", Demand " + offer.getDemand() + ", Multiplier " + String.format(Locale.ROOT, "%.3f", offer.getPriceMultiplier()));
            if (rawCost != finalCost) {
                lines.add("  Vanilla clamp adjusted " + rawCost + " to " + finalCost + ".");
            }
            offerIndex++;
        }
        return List.copyOf(lines);
    }

    /**
     * Every slot yields one snapshot, empty slots included, so list positions match container slot
     * indices.
     */
    private List<ItemStackSnapshot> inventorySlots(Villager villager) {
        List<ItemStackSnapshot> stacks = new ArrayList<>(villager.getInventory().getContainerSize());
        for (int i = 0; i < villager.getInventory().getContainerSize(); i++) {
            stacks.add(itemStackSnapshot(villager.getInventory().getItem(i)));
        }
        return List.copyOf(stacks);
    }

    /**
     * Home POIs in any occupancy state within 48 blocks are compared with living villagers within
     * 48 blocks. The villager count includes this villager whenever it is alive.
     */
    private ChildBedCapacityInfo childBedCapacity(Villager villager) {
        ServerLevel serverLevel = serverLevel(villager);
        long homeBedCount = serverLevel.getPoiManager().getCountInRange(
                poiType -> poiType.is(PoiTypes.HOME),
                villager.blockPosition(),
                48,
                PoiManager.Occupancy.ANY
        );
        int nearbyVillagerCount = countNearbyVillagers(villager, 48.0D);
        return new ChildBedCapacityInfo(hasVillageBedCapacityForChild(homeBedCount, nearbyVillagerCount), homeBedCount, nearbyVillagerCount);
    }

    /**
     * The comparison is strict: 3 beds and 3 villagers gives false, so a fourth bed is needed.
     */
    static boolean hasVillageBedCapacityForChild(long homeBedCount, int nearbyVillagerCount) {
        return homeBedCount > nearbyVillagerCount;
    }

    /**
     * A non-positive interval is shown as "vanilla timing"; otherwise ticks and rounded-up seconds
     * are shown, so 100 gives "100t / 5s".
     */
    private String formatAttemptInterval(int intervalTicks) {
        if (intervalTicks <= 0) {
            return "vanilla timing";
        }
        return intervalTicks + "t / " + ticksToSecondsCeil(intervalTicks) + "s";
    }

    /**
     * A null id is ignored rather than passed to the map.
     */
    void evict(UUID villagerId) {
        if (villagerId != null) {
            workstationReachabilityCache.remove(villagerId);
        }
    }

    void clear() {
        workstationReachabilityCache.clear();
    }

    /**
     * The query box is inflated by the radius and then filtered by squared distance. Villagers
     * near the box corners but farther than the radius are therefore not counted.
     */
    private int countNearbyVillagers(Villager villager, double radius) {
        double maxDistanceSq = radius * radius;
        return serverLevel(villager).getEntitiesOfClass(
                Villager.class,
                villager.getBoundingBox().inflate(radius),
                other -> other.isAlive()
        ).stream().mapToInt(other -> villager.distanceToSqr(other) <= maxDistanceSq ? 1 : 0).sum();
    }

    /**
     * Unlike countNearbyVillagers, this counts everything in the inflated box with no spherical
     * distance filter. It includes this villager when it is eligible.
     */
    private int nearbyEligibleGolemSummoners(Villager villager, double radius, long gameTime) {
        AABB range = villager.getBoundingBox().inflate(radius, radius, radius);
        return serverLevel(villager).getEntitiesOfClass(
                Villager.class,
                range,
                other -> other.isAlive()
        ).stream().mapToInt(other -> other.wantsToSpawnGolem(gameTime) ? 1 : 0).sum();
    }

    private boolean needsRestock(Villager villager) {
        for (MerchantOffer offer : villager.getOffers()) {
            if (offer.needsRestock()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A cached result is returned when the position and range match and it is at most 20 ticks
     * old. Otherwise a new path is built, and a null path counts as unreachable. The position is
     * stored with immutable() so a mutable BlockPos passed in cannot change the cached key later.
     */
    private boolean canReachPoi(Villager villager, BlockPos poiPos, int validRange) {
        long gameTime = villager.level().getGameTime();
        UUID villagerId = villager.getUUID();
        WorkstationReachabilityCache cached = workstationReachabilityCache.get(villagerId);
        if (cached != null && canReuseWorkstationReachabilityCheck(
                cached.poiPos(),
                cached.validRange(),
                cached.gameTime(),
                poiPos,
                validRange,
                gameTime
        )) {
            return cached.canReach();
        }

        Path path = villager.getNavigation().createPath(poiPos, validRange);
        boolean canReach = path != null && path.canReach();
        workstationReachabilityCache.put(villagerId, new WorkstationReachabilityCache(poiPos.immutable(), validRange, gameTime, canReach));
        return canReach;
    }

    /**
     * Negative ranges or times throw. A cached entry stored at a later game time than now gives a
     * negative age and is not reused. For example, a result stored at 100 is reused at 120 and
     * recomputed at 121.
     */
    static boolean canReuseWorkstationReachabilityCheck(
            BlockPos cachedPoiPos,
            int cachedValidRange,
            long cachedGameTime,
            BlockPos requestedPoiPos,
            int requestedValidRange,
            long currentGameTime
    ) {
        Objects.requireNonNull(cachedPoiPos, "cachedPoiPos");
        Objects.requireNonNull(requestedPoiPos, "requestedPoiPos");
        if (cachedValidRange < 0) {
            throw new IllegalArgumentException("cachedValidRange must be >= 0");
        }
        if (requestedValidRange < 0) {
            throw new IllegalArgumentException("requestedValidRange must be >= 0");
        }
        if (cachedGameTime < 0L) {
            throw new IllegalArgumentException("cachedGameTime must be >= 0");
        }
        if (currentGameTime < 0L) {
            throw new IllegalArgumentException("currentGameTime must be >= 0");
        }
        if (!cachedPoiPos.equals(requestedPoiPos) || cachedValidRange != requestedValidRange) {
            return false;
        }
        long age = currentGameTime - cachedGameTime;
        return age >= 0L && age <= WORKSTATION_REACHABILITY_CACHE_TTL_TICKS;
    }

    /**
     * Each item count in the inventory is multiplied by its points in Villager.FOOD_POINTS, and
     * the products are summed.
     */
    private int countFoodPointsInInventory(Villager villager) {
        return Villager.FOOD_POINTS.entrySet().stream()
                .mapToInt(entry -> villager.getInventory().countItem(entry.getKey()) * entry.getValue())
                .sum();
    }

    private int foodLevel(Villager villager) {
        return intField(villager, FOOD_LEVEL_FIELD);
    }

    /**
     * Seconds are rounded up, so 21 ticks gives 2 seconds and 20 ticks gives 1. Zero or negative
     * ticks give 0.
     */
    private long ticksToSecondsCeil(long ticks) {
        if (ticks <= 0L) {
            return 0L;
        }
        return (ticks + 19L) / 20L;
    }

    /**
     * floorMod keeps negative day times inside a 24000-tick day. For example, 30000 gives 18000
     * ticks left. A time exactly on a boundary gives 0.
     */
    private long ticksUntilNextDayBoundary(long dayTime) {
        long inDay = Math.floorMod(dayTime, 24000L);
        return inDay == 0L ? 0L : (24000L - inDay);
    }

    private String blockPosText(BlockPos pos) {
        return pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
    }

    /**
     * Zero is shown as "+0", so every non-negative value carries an explicit sign.
     */
    private String signed(int value) {
        return value >= 0 ? ("+" + value) : Integer.toString(value);
    }

    private String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * An empty stack becomes an air placeholder with count 0, the empty flag set and no serialized
     * data. Filled stacks keep their registry id and serialized form.
     */
    private ItemStackSnapshot itemStackSnapshot(ItemStack stack) {
        if (stack.isEmpty()) {
            return new ItemStackSnapshot("minecraft:air", 0, true, "");
        }

        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        return new ItemStackSnapshot(itemId, Math.max(0, stack.getCount()), false, Minecraft12111Compat.serializeItemStack(stack));
    }

    /**
     * The cast requires a server-side level and throws ClassCastException otherwise. Every world
     * query in this class goes through it.
     */
    private ServerLevel serverLevel(Villager villager) {
        return (ServerLevel) villager.level();
    }

    /**
     * -1 seconds-ago means no LAST_SLEPT memory, and ironGolemInfoLines checks for it. For
     * example, sleeping 23000 ticks ago is recent, with 1000 ticks (50 seconds) left and 1150
     * seconds since sleeping.
     */
    private GolemSleepInfo golemSleepInfo(Villager villager, long gameTime) {
        Optional<Long> lastSlept = villager.getBrain().getMemory(MemoryModuleType.LAST_SLEPT);
        if (lastSlept.isEmpty()) {
            return new GolemSleepInfo(false, 0L, -1L);
        }

        // A memory time later than the current game time is clamped to 0 ticks ago.
        long ticksSinceSlept = Math.max(0L, gameTime - lastSlept.get());
        boolean sleptRecently = ticksSinceSlept < GOLEM_SLEEP_WINDOW_TICKS;
        long secondsRemaining = sleptRecently ? ticksToSecondsCeil(GOLEM_SLEEP_WINDOW_TICKS - ticksSinceSlept) : 0L;
        long secondsSinceSlept = ticksToSecondsCeil(ticksSinceSlept);
        return new GolemSleepInfo(sleptRecently, secondsRemaining, secondsSinceSlept);
    }

    /**
     * An access failure is rethrown unchecked with the field name, so one failed read aborts the
     * whole build.
     */
    private static int intField(Villager villager, Field field) {
        try {
            return field.getInt(villager);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to read Villager field " + field.getName(), exception);
        }
    }

    private static long longField(Villager villager, Field field) {
        try {
            return field.getLong(villager);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to read Villager field " + field.getName(), exception);
        }
    }

    private static Field resolveVillagerField(String fieldName) {
        return RuntimeReflectionResolver.resolveDeclaredField(Villager.class, fieldName);
    }

    /**
     * willingToBreed is true only when missingRequirements is empty.
     */
    private record BreedingInfo(
            boolean willingToBreed,
            long cooldownSeconds,
            long babyGrowthSeconds,
            List<String> missingRequirements
    ) {
    }

    /**
     * Both counts are kept for the missing-requirement message.
     */
    private record ChildBedCapacityInfo(boolean hasCapacity, long homeBedCount, int nearbyVillagerCount) {
    }

    private record WorkInfo(boolean canWorkAtWorkstation, String status) {
    }

    /**
     * secondsUntilReady is 0 both when no restock is needed and when the window is already open.
     */
    private record RestockInfo(long secondsUntilReady, String status) {
    }

    private record ReputationInfo(int totalReputation, List<String> gossipLines) {
    }

    /**
     * lastSleptSecondsAgo is -1 when no sleep is recorded; the remaining seconds are 0 unless the
     * villager slept recently.
     */
    private record GolemSleepInfo(boolean sleptRecently, long sleepWindowRemainingSeconds, long lastSleptSecondsAgo) {
    }

    /**
     * The compact constructor rejects a null position and negative range or time before an entry
     * enters the map.
     */
    private record WorkstationReachabilityCache(BlockPos poiPos, int validRange, long gameTime, boolean canReach) {
        private WorkstationReachabilityCache {
            Objects.requireNonNull(poiPos, "poiPos");
            if (validRange < 0) {
                throw new IllegalArgumentException("validRange must be >= 0");
            }
            if (gameTime < 0L) {
                throw new IllegalArgumentException("gameTime must be >= 0");
            }
        }
    }
}
