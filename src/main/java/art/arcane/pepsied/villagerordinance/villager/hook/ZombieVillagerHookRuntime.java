/*
 * Tracks loaded zombie villagers, rewrites their private conversion timer from the current cure
 * policy, and carries the curing player's discount stacks and the biome type over to the villager
 * that appears after a cure. The load, unload and tick handlers share three concurrent maps keyed
 * by entity UUID: tracked entities, the last seen converting flag, and pending cure records. When
 * a tracked zombie villager unloads, or is found removed or dead, with a finished conversion, its
 * position, curing player, prior stacks and type are saved. Each tick first matches saved records
 * to a nearby villager within 40 ticks, then scans tracked entities. Private game members are
 * resolved once at class initialization; failures while using them surface as
 * IllegalStateException.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;

import com.mojang.serialization.Dynamic;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.phys.AABB;

public final class ZombieVillagerHookRuntime {
    /**
     * Remaining conversion ticks on the zombie villager; it is read to decide whether a cure has
     * finished and written to enforce the policy.
     */
    private static final Field VILLAGER_CONVERSION_TIME = resolveZombieVillagerField("villagerConversionTime");
    private static final Field CONVERSION_STARTER = resolveZombieVillagerField("conversionStarter");
    /**
     * Holds the zombie villager's stored gossips, either as a GossipContainer or as an NBT Tag;
     * copyStoredGossips handles both forms.
     */
    private static final Field GOSSIPS = resolveZombieVillagerField("gossips");
    private static final Field GOSSIP_CONTAINER_ENTRIES = resolveGossipContainerField("gossips");
    private static final Constructor<?> ENTITY_GOSSIPS_CONSTRUCTOR = resolveEntityGossipsConstructor();
    private static final Field ENTITY_GOSSIPS_ENTRIES = resolveEntityGossipsField("entries");
    /**
     * Optional: null when the method cannot be resolved, in which case invokeGossipContainerCopy
     * throws only when it is actually needed.
     */
    private static final Method GOSSIP_CONTAINER_COPY = resolveOptionalGossipContainerMethod("copy");
    /**
     * Tries update(Dynamic) first, then deserialize(Dynamic); stays null if neither resolves.
     */
    private static final Method GOSSIP_CONTAINER_LOAD_FROM_DYNAMIC = resolveGossipContainerLoadFromDynamicMethod();
    /**
     * Both accessors are required; if no fallback name resolves, class initialization fails.
     */
    private static final Method VILLAGER_DATA_TYPE_GETTER = resolveVillagerDataTypeGetter();
    private static final Method VILLAGER_DATA_TYPE_SETTER = resolveVillagerDataTypeSetter();
    /**
     * Half-width of the search cube, so cured villagers are looked for in a 4 by 4 by 4 block box
     * around the saved position.
     */
    private static final double CURED_VILLAGER_SEARCH_RADIUS = 2.0D;
    /**
     * A record registered at game time 1000 expires after game time 1040.
     */
    private static final long PENDING_CURE_DISCOUNT_TTL_TICKS = 40L;

    private final Map<UUID, ZombieVillager> trackedZombieVillagers = new ConcurrentHashMap<>();
    /**
     * Converting flag seen on the previous tick, used to tell a newly started conversion from an
     * ongoing one.
     */
    private final Map<UUID, Boolean> trackedConvertingStates = new ConcurrentHashMap<>();
    /**
     * At most one record per zombie villager UUID; the first registration wins.
     */
    private final Map<UUID, PendingCureDiscount> pendingCureDiscounts = new ConcurrentHashMap<>();

    /**
     * Registers the entity and its current converting flag. Because the flag is stored at load, a
     * conversion already running when loaded is treated as ongoing on the next tick and does not
     * get a new random start.
     */
    public void handleZombieVillagerLoad(ZombieVillager zombieVillager) {
        Objects.requireNonNull(zombieVillager, "zombieVillager");
        UUID zombieVillagerUuid = zombieVillager.getUUID();
        this.trackedZombieVillagers.put(zombieVillagerUuid, zombieVillager);
        this.trackedConvertingStates.put(zombieVillagerUuid, zombieVillager.isConverting());

        if (zombieVillager.isConverting()) {
            this.applyLoadedConversionPolicy(zombieVillager, this.currentPolicy());
        }
    }

    /**
     * Saves a possible cure before the entity stops being tracked; registration reads the entity
     * itself, not the maps.
     */
    public void handleZombieVillagerUnload(ZombieVillager zombieVillager) {
        Objects.requireNonNull(zombieVillager, "zombieVillager");
        UUID zombieVillagerUuid = zombieVillager.getUUID();
        this.registerPendingCureDiscount(zombieVillagerUuid, zombieVillager, this.currentPolicy());
        this.trackedZombieVillagers.remove(zombieVillagerUuid);
        this.trackedConvertingStates.remove(zombieVillagerUuid);
    }

    /**
     * Pending records are processed before the scan, so a record registered during this scan is
     * first matched on the next tick.
     */
    public void tick() {
        ZombieVillagerCurePolicy policy = this.currentPolicy();
        this.applyPendingCureDiscounts(policy);
        for (Map.Entry<UUID, ZombieVillager> entry : this.trackedZombieVillagers.entrySet()) {
            ZombieVillager zombieVillager = entry.getValue();
            // Removing entries while iterating is allowed here because ConcurrentHashMap iterators
            // are weakly consistent.
            if (zombieVillager.isRemoved() || !zombieVillager.isAlive()) {
                this.registerPendingCureDiscount(entry.getKey(), zombieVillager, policy);
                this.trackedZombieVillagers.remove(entry.getKey());
                this.trackedConvertingStates.remove(entry.getKey());
                continue;
            }

            boolean converting = zombieVillager.isConverting();
            // put returns the previous flag; a false or null previous value means the conversion
            // just started, which gets a fresh random start time, while true only caps the
            // existing timer.
            Boolean wasConverting = this.trackedConvertingStates.put(entry.getKey(), converting);
            if (!converting) {
                continue;
            }

            if (!Boolean.TRUE.equals(wasConverting)) {
                this.applyNewConversionPolicy(zombieVillager, policy);
            } else {
                this.applyOngoingConversionPolicy(zombieVillager, policy);
            }
        }
    }

    public void clear() {
        this.pendingCureDiscounts.clear();
        this.trackedZombieVillagers.clear();
        this.trackedConvertingStates.clear();
    }

    /**
     * Expired records are dropped. A record whose villager is not found yet stays and is retried
     * every tick until it expires. A matched record has type then gossip applied and is removed.
     */
    private void applyPendingCureDiscounts(ZombieVillagerCurePolicy policy) {
        for (Map.Entry<UUID, PendingCureDiscount> entry : this.pendingCureDiscounts.entrySet()) {
            PendingCureDiscount pending = entry.getValue();
            if (pending.serverLevel().isClientSide() || pending.serverLevel().getGameTime() > pending.expiresAtGameTime()) {
                this.pendingCureDiscounts.remove(entry.getKey());
                continue;
            }

            Villager villager = this.findCuredVillager(pending);
            if (villager == null) {
                continue;
            }

            this.applyPreservedBiomeType(villager, pending, policy);
            this.applyStackableCureDiscount(villager, pending, policy);
            this.pendingCureDiscounts.remove(entry.getKey());
        }
    }

    /**
     * Searches living, non-removed villagers within the box and returns null if none. Those with
     * nausea rank before those without, then the nearest by squared distance. For example, a
     * villager with nausea 1.5 blocks away wins over one without it 0.5 blocks away.
     */
    private Villager findCuredVillager(PendingCureDiscount pending) {
        AABB searchBox = new AABB(
                pending.centerX() - CURED_VILLAGER_SEARCH_RADIUS,
                pending.centerY() - CURED_VILLAGER_SEARCH_RADIUS,
                pending.centerZ() - CURED_VILLAGER_SEARCH_RADIUS,
                pending.centerX() + CURED_VILLAGER_SEARCH_RADIUS,
                pending.centerY() + CURED_VILLAGER_SEARCH_RADIUS,
                pending.centerZ() + CURED_VILLAGER_SEARCH_RADIUS
        );

        return pending.serverLevel().getEntitiesOfClass(Villager.class, searchBox, villager -> villager.isAlive() && !villager.isRemoved()).stream()
                .sorted((left, right) -> {
                    boolean leftConfused = left.hasEffect(MobEffects.NAUSEA);
                    boolean rightConfused = right.hasEffect(MobEffects.NAUSEA);
                    if (leftConfused != rightConfused) {
                        return leftConfused ? -1 : 1;
                    }

                    return Double.compare(
                            left.distanceToSqr(pending.centerX(), pending.centerY(), pending.centerZ()),
                            right.distanceToSqr(pending.centerX(), pending.centerY(), pending.centerZ())
                    );
                })
                .findFirst()
                .orElse(null);
    }

    /**
     * Overwrites the curing player's major and minor positive gossip values on the villager with
     * the raw values the policy assigns to the target stack count, replacing whatever the cure
     * already produced.
     */
    private void applyStackableCureDiscount(Villager villager, PendingCureDiscount pending, ZombieVillagerCurePolicy policy) {
        if (!policy.stackableDiscountsEnabled()) {
            return;
        }

        // The policy derives the target from the stacks read off the zombie villager before the
        // cure.
        int targetStacks = policy.targetDiscountStacksAfterCure(pending.previousDiscountStacks());
        Object2IntMap<GossipType> playerGossips = this.writablePlayerGossips(villager.getGossips(), pending.playerUuid());
        playerGossips.put(GossipType.MAJOR_POSITIVE, policy.majorPositiveRawValueForStacks(targetStacks));
        playerGossips.put(GossipType.MINOR_POSITIVE, policy.minorPositiveRawValueForStacks(targetStacks));
    }

    /**
     * Records a cure only if at least one cure feature is on, no record exists yet for this UUID,
     * the entity is on a ServerLevel, a conversion starter is set and the remaining conversion
     * time is zero or less.
     */
    private void registerPendingCureDiscount(UUID zombieVillagerUuid, ZombieVillager zombieVillager, ZombieVillagerCurePolicy policy) {
        if (!policy.stackableDiscountsEnabled() && !policy.preserveZombieVillagerBiomeTypeOnCure()) {
            return;
        }
        // Prevents a second record when both unload and the tick scan see the same entity.
        if (this.pendingCureDiscounts.containsKey(zombieVillagerUuid)) {
            return;
        }
        if (!(zombieVillager.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        UUID conversionStarter = this.readConversionStarter(zombieVillager);
        if (conversionStarter == null || this.readConversionTime(zombieVillager) > 0) {
            return;
        }

        this.pendingCureDiscounts.put(
                zombieVillagerUuid,
                new PendingCureDiscount(
                        serverLevel,
                        zombieVillager.getX(),
                        zombieVillager.getY(),
                        zombieVillager.getZ(),
                        conversionStarter,
                        this.previousDiscountStacks(zombieVillager, conversionStarter, policy),
                        this.preservedVillagerBiomeType(zombieVillager, policy),
                        serverLevel.getGameTime() + PENDING_CURE_DISCOUNT_TTL_TICKS
                )
        );
    }

    /**
     * Skips when preservation is off or no type was captured. The setter's result is cast back to
     * VillagerData and written to the villager.
     */
    private void applyPreservedBiomeType(Villager villager, PendingCureDiscount pending, ZombieVillagerCurePolicy policy) {
        if (!policy.preserveZombieVillagerBiomeTypeOnCure() || pending.preservedVillagerBiomeType() == null) {
            return;
        }

        try {
            VillagerData updatedVillagerData = (VillagerData) VILLAGER_DATA_TYPE_SETTER.invoke(villager.getVillagerData(),
                    pending.preservedVillagerBiomeType());
            villager.setVillagerData(updatedVillagerData);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to restore cured villager biome type", exception);
        }
    }

    /**
     * Copies the zombie villager's stored gossips, reads the player's major and minor positive
     * values, defaulting each to 0, and lets the policy infer the stack count. Returns 0 when
     * nothing is stored or the player has no entries.
     */
    private int previousDiscountStacks(ZombieVillager zombieVillager, UUID playerUuid, ZombieVillagerCurePolicy policy) {
        Object storedGossips = this.readStoredGossips(zombieVillager);
        if (storedGossips == null) {
            return 0;
        }

        // A copy is read so that the zombie villager's own gossip storage is not touched.
        GossipContainer gossipContainer = this.copyStoredGossips(storedGossips);
        Object2IntMap<GossipType> playerGossips = gossipContainer.getGossipEntries().get(playerUuid);
        if (playerGossips == null) {
            return 0;
        }

        return policy.inferExistingDiscountStacks(
                playerGossips.getOrDefault(GossipType.MAJOR_POSITIVE, 0),
                playerGossips.getOrDefault(GossipType.MINOR_POSITIVE, 0)
        );
    }

    /**
     * Returns null when preservation is off, which makes applyPreservedBiomeType skip later.
     */
    private Object preservedVillagerBiomeType(ZombieVillager zombieVillager, ZombieVillagerCurePolicy policy) {
        if (!policy.preserveZombieVillagerBiomeTypeOnCure()) {
            return null;
        }

        try {
            return VILLAGER_DATA_TYPE_GETTER.invoke(zombieVillager.getVillagerData());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read ZombieVillager biome type", exception);
        }
    }

    /**
     * Instant cure forces the timer to 0; otherwise the policy clamps the loaded remaining time.
     */
    private void applyLoadedConversionPolicy(ZombieVillager zombieVillager, ZombieVillagerCurePolicy policy) {
        if (policy.instantCure()) {
            this.setConversionTime(zombieVillager, 0);
            return;
        }

        this.setConversionTime(zombieVillager, policy.clampOngoingTicks(this.readConversionTime(zombieVillager)));
    }

    private void applyNewConversionPolicy(ZombieVillager zombieVillager, ZombieVillagerCurePolicy policy) {
        if (policy.instantCure()) {
            this.setConversionTime(zombieVillager, 0);
            return;
        }

        // A negative min-to-max range counts as 0; nextInt(range + 1) makes both ends inclusive,
        // for example min 100 and max 200 give an offset of 0 to 100.
        int range = Math.max(0, policy.maximumCureTicks() - policy.minimumCureTicks());
        int randomOffset = range == 0 ? 0 : zombieVillager.getRandom().nextInt(range + 1);
        // The policy turns the random offset into the starting tick count; setConversionTime
        // raises any negative result to 0.
        this.setConversionTime(zombieVillager, policy.configuredStartTicks(randomOffset));
    }

    /**
     * Only lowers a timer above the maximum; for example, with a maximum of 600, a timer of 900
     * becomes 600 and a timer of 300 is left alone.
     */
    private void applyOngoingConversionPolicy(ZombieVillager zombieVillager, ZombieVillagerCurePolicy policy) {
        if (policy.instantCure()) {
            this.setConversionTime(zombieVillager, 0);
            return;
        }

        int currentConversionTime = this.readConversionTime(zombieVillager);
        if (currentConversionTime > policy.maximumCureTicks()) {
            this.setConversionTime(zombieVillager, policy.maximumCureTicks());
        }
    }

    /**
     * Rebuilt from config on every call, so config changes take effect on the next handler call or
     * tick.
     */
    private ZombieVillagerCurePolicy currentPolicy() {
        return ZombieVillagerCurePolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
    }

    private int readConversionTime(ZombieVillager zombieVillager) {
        try {
            return VILLAGER_CONVERSION_TIME.getInt(zombieVillager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read ZombieVillager conversion time", exception);
        }
    }

    private UUID readConversionStarter(ZombieVillager zombieVillager) {
        try {
            return (UUID) CONVERSION_STARTER.get(zombieVillager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read ZombieVillager conversion starter", exception);
        }
    }

    private Object readStoredGossips(ZombieVillager zombieVillager) {
        try {
            return GOSSIPS.get(zombieVillager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read ZombieVillager stored gossips", exception);
        }
    }

    /**
     * The caller passes a non-null value. A GossipContainer is copied; an NBT Tag is decoded
     * through Dynamic with NbtOps into a fresh container. Any other type throws.
     */
    private GossipContainer copyStoredGossips(Object storedGossips) {
        if (storedGossips instanceof GossipContainer gossipContainer) {
            return this.invokeGossipContainerCopy(gossipContainer);
        }

        if (storedGossips instanceof Tag tag) {
            GossipContainer loadedGossips = new GossipContainer();
            this.invokeGossipContainerLoadFromDynamic(loadedGossips, new Dynamic<>(NbtOps.INSTANCE, tag));
            return loadedGossips;
        }

        throw new IllegalStateException("Unsupported ZombieVillager gossip storage type: " + storedGossips.getClass().getName());
    }

    private GossipContainer invokeGossipContainerCopy(GossipContainer gossipContainer) {
        if (GOSSIP_CONTAINER_COPY == null) {
            throw new IllegalStateException("Failed to resolve GossipContainer#copy");
        }

        try {
            return (GossipContainer) GOSSIP_CONTAINER_COPY.invoke(gossipContainer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to invoke GossipContainer#copy", exception);
        }
    }

    private void invokeGossipContainerLoadFromDynamic(GossipContainer gossipContainer, Dynamic<Tag> storedGossips) {
        if (GOSSIP_CONTAINER_LOAD_FROM_DYNAMIC == null) {
            throw new IllegalStateException("Failed to resolve GossipContainer dynamic load method");
        }

        try {
            GOSSIP_CONTAINER_LOAD_FROM_DYNAMIC.invoke(gossipContainer, storedGossips);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to invoke GossipContainer dynamic load method", exception);
        }
    }

    /**
     * Returns the live per-entity map inside the container, so puts on it change the villager's
     * gossips directly. If the player has no entry, an empty EntityGossips is created and inserted
     * first.
     */
    @SuppressWarnings("unchecked")
    private Object2IntMap<GossipType> writablePlayerGossips(GossipContainer gossipContainer, UUID playerUuid) {
        try {
            Map<UUID, Object> entriesByPlayer = (Map<UUID, Object>) GOSSIP_CONTAINER_ENTRIES.get(gossipContainer);
            Object entityGossips = entriesByPlayer.get(playerUuid);
            if (entityGossips == null) {
                entityGossips = ENTITY_GOSSIPS_CONSTRUCTOR.newInstance();
                entriesByPlayer.put(playerUuid, entityGossips);
            }
            return (Object2IntMap<GossipType>) ENTITY_GOSSIPS_ENTRIES.get(entityGossips);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to access Villager gossip entries", exception);
        }
    }

    /**
     * Negative values are stored as 0.
     */
    private void setConversionTime(ZombieVillager zombieVillager, int conversionTime) {
        try {
            VILLAGER_CONVERSION_TIME.setInt(zombieVillager, Math.max(0, conversionTime));
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to set ZombieVillager conversion time", exception);
        }
    }

    private static Field resolveZombieVillagerField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(ZombieVillager.class, name);
    }

    private static Field resolveGossipContainerField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(GossipContainer.class, name);
    }

    private static Constructor<?> resolveEntityGossipsConstructor() {
        try {
            Class<?> entityGossipsClass = RuntimeReflectionResolver.resolveClass(
                    "net.minecraft.world.entity.ai.gossip.GossipContainer$EntityGossips");
            Constructor<?> constructor = entityGossipsClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to resolve GossipContainer$EntityGossips constructor", exception);
        }
    }

    private static Field resolveEntityGossipsField(String name) {
        Class<?> entityGossipsClass = RuntimeReflectionResolver.resolveClass(
                "net.minecraft.world.entity.ai.gossip.GossipContainer$EntityGossips");
        return RuntimeReflectionResolver.resolveDeclaredField(entityGossipsClass, name);
    }

    /**
     * Resolution failures arrive as IllegalStateException and are mapped to null so the callers
     * can try another name.
     */
    private static Method resolveOptionalGossipContainerMethod(String name, Class<?>... parameterTypes) {
        try {
            return RuntimeReflectionResolver.resolveDeclaredMethod(GossipContainer.class, name, parameterTypes);
        } catch (IllegalStateException exception) {
            return null;
        }
    }

    private static Method resolveGossipContainerLoadFromDynamicMethod() {
        Method method = resolveOptionalGossipContainerMethod("update", Dynamic.class);
        return method != null ? method : resolveOptionalGossipContainerMethod("deserialize", Dynamic.class);
    }

    /**
     * Uses getType when present, else type.
     */
    private static Method resolveVillagerDataTypeGetter() {
        Method method = resolveOptionalVillagerDataMethod("getType");
        return method != null ? method : requireVillagerDataMethod("type");
    }

    /**
     * Uses setType(VillagerType) when present, else withType(Holder).
     */
    private static Method resolveVillagerDataTypeSetter() {
        Method method = resolveOptionalVillagerDataMethod("setType", VillagerType.class);
        return method != null ? method : requireVillagerDataMethod("withType", Holder.class);
    }

    private static Method resolveOptionalVillagerDataMethod(String name, Class<?>... parameterTypes) {
        try {
            return RuntimeReflectionResolver.resolveDeclaredMethod(VillagerData.class, name, parameterTypes);
        } catch (IllegalStateException exception) {
            return null;
        }
    }

    private static Method requireVillagerDataMethod(String name, Class<?>... parameterTypes) {
        Method method = resolveOptionalVillagerDataMethod(name, parameterTypes);
        if (method == null) {
            throw new IllegalStateException("Failed to resolve VillagerData#" + name);
        }

        return method;
    }

    private record PendingCureDiscount(ServerLevel serverLevel,
                                       double centerX,
                                       double centerY,
                                       double centerZ,
                                       UUID playerUuid,
                                       int previousDiscountStacks,
                                       Object preservedVillagerBiomeType,
                                       long expiresAtGameTime) {
        /**
         * Level and player are required; a negative stack count is stored as 0. The preserved type
         * may be null.
         */
        private PendingCureDiscount {
            Objects.requireNonNull(serverLevel, "serverLevel");
            Objects.requireNonNull(playerUuid, "playerUuid");
            previousDiscountStacks = Math.max(0, previousDiscountStacks);
        }
    }
}
