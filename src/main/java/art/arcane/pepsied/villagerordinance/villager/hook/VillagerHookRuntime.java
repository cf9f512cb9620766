/*
 * Keeps a server-side registry of loaded villagers, keyed by UUID, and applies gameplay settings
 * to them: an emerald tempt AI goal, random health regeneration, iron golem spawn handling and
 * nitwit policy. Load and unload hooks add and drop entries. Each tick re-reads the gameplay
 * config, prunes villagers that died, were removed or left a server level, and re-runs the nitwit
 * policy when a baby grows up or when conversion of existing nitwits is switched on. The three
 * maps share UUID keys, so every removal path clears all three and also drops the iron golem
 * attempt tracking. A successful conversion rewrites the villager's profession data and
 * invalidates its cached locked trades.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheInvalidationReason;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicy;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyRequest;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyResult;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyService;
import art.arcane.pepsied.villagerordinance.villager.nitwit.VillagerNitwitState;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

public final class VillagerHookRuntime {
    /**
     * Priority passed to GoalSelector.addGoal for the emerald tempt goal; in vanilla goal
     * selection, lower numbers run ahead of higher ones.
     */
    private static final int EMERALD_TEMPT_GOAL_PRIORITY = 2;
    /**
     * Resolved once when the class loads and shared by every instance; goalSelector() reads it per
     * villager.
     */
    private static final Field GOAL_SELECTOR_FIELD = resolveMobField("goalSelector");

    private final NitwitPolicyService nitwitPolicyService = new NitwitPolicyService();
    private final LockedTradeCacheService lockedTradeCacheService;
    /**
     * ConcurrentHashMap iterators are weakly consistent, so tick() and the sweep can remove
     * entries while looping over entrySet without a ConcurrentModificationException.
     */
    private final Map<UUID, Villager> trackedVillagers = new ConcurrentHashMap<>();
    /**
     * Last seen isBaby value per villager; tick compares against it to spot the step from baby to
     * adult.
     */
    private final Map<UUID, Boolean> trackedBabyStates = new ConcurrentHashMap<>();
    /**
     * One tempt goal per villager UUID, kept so that exact instance can later be taken off that
     * villager's goal selector.
     */
    private final Map<UUID, VillagerEmeraldTemptGoal> emeraldTemptGoals = new ConcurrentHashMap<>();
    /**
     * Policy seen on the previous tick, starting from the config at construction; e.g. conversion
     * false last tick and true now triggers one sweep, while true on both ticks does not.
     */
    private NitwitPolicy lastObservedPolicy = NitwitPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());

    public VillagerHookRuntime(LockedTradeCacheService lockedTradeCacheService) {
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
    }

    /**
     * Records the villager and its current baby state so maturation can be detected later. Adds or
     * removes the tempt goal to match config, then runs the nitwit policy with the caller's hook
     * and flags against the config as read now. Null arguments or a negative tick throw before any
     * map is touched.
     */
    public void handleVillagerLoad(
            Villager villager,
            NitwitPolicyHook hook,
            boolean newNitwitWouldAppear,
            boolean preventionAllowed,
            long gameTick
    ) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(hook, "hook");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }

        UUID villagerUuid = villager.getUUID();
        this.trackedVillagers.put(villagerUuid, villager);
        this.trackedBabyStates.put(villagerUuid, villager.isBaby());
        this.syncEmeraldTemptGoal(villager, VillagerOrdinanceConfigState.gameplay().villagers().followPlayersHoldingEmeralds());
        this.applyNitwitPolicy(villager, hook, newNitwitWouldAppear, preventionAllowed, gameTick);
    }

    /**
     * The tempt goal is taken off the goal selector first, while the entity is still at hand; then
     * golem attempt tracking and both tracking entries are forgotten.
     */
    public void handleVillagerUnload(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        UUID villagerUuid = villager.getUUID();
        this.removeEmeraldTemptGoal(villagerUuid, villager);
        IronGolemSpawnHandler.forgetAttemptTracking(villagerUuid);
        this.trackedVillagers.remove(villagerUuid);
        this.trackedBabyStates.remove(villagerUuid);
    }

    public void tick(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }

        // One config snapshot is used for every villager in this pass.
        GameplayConfigModel gameplayConfig = VillagerOrdinanceConfigState.gameplay();
        NitwitPolicy currentPolicy = NitwitPolicy.fromGameplay(gameplayConfig);
        VillagerHealthRegenerationPolicy healthRegenerationPolicy = VillagerHealthRegenerationPolicy.fromGameplay(gameplayConfig);
        // Only the false-to-true edge sweeps all tracked villagers; while the flag stays true,
        // nothing is re-swept here.
        if (!this.lastObservedPolicy.convertExistingNitwitsToUnemployed()
                && currentPolicy.convertExistingNitwitsToUnemployed()) {
            this.reapplyNitwitConversionToTrackedVillagers(currentPolicy, gameTick);
        }

        // Stored after the edge check so the next tick compares against this tick's policy.
        this.lastObservedPolicy = currentPolicy;

        for (Map.Entry<UUID, Villager> entry : this.trackedVillagers.entrySet()) {
            Villager villager = entry.getValue();
            // Villagers that are dead, removed or not in a server level get the same cleanup as an
            // unload.
            if (!(villager.level() instanceof ServerLevel) || !villager.isAlive() || villager.isRemoved()) {
                this.removeEmeraldTemptGoal(entry.getKey(), villager);
                IronGolemSpawnHandler.forgetAttemptTracking(entry.getKey());
                this.trackedVillagers.remove(entry.getKey());
                this.trackedBabyStates.remove(entry.getKey());
                continue;
            }

            this.syncEmeraldTemptGoal(villager, gameplayConfig.villagers().followPlayersHoldingEmeralds());
            this.applyHealthRegeneration(villager, healthRegenerationPolicy);
            IronGolemSpawnHandler.tick(villager, gameTick);
            boolean isBaby = villager.isBaby();
            // put returns the previous value, which is null for a villager not yet recorded; the
            // check below then skips it this tick.
            Boolean wasBaby = this.trackedBabyStates.put(entry.getKey(), isBaby);
            // Only wasBaby true with isBaby false gets past this check and reaches the maturation
            // policy; every other combination continues.
            if (!Boolean.TRUE.equals(wasBaby) || isBaby) {
                continue;
            }

            // The villager's current nitwit status is passed as newNitwitWouldAppear, with
            // prevention allowed, under the MATURATION hook and this tick's policy.
            this.applyNitwitPolicy(
                    villager,
                    NitwitPolicyHook.MATURATION,
                    this.nitwitState(villager).isNitwit(),
                    true,
                    gameTick,
                    currentPolicy
            );
            // Records the state after the policy ran, which differs from isBaby above if a
            // conversion made the villager a baby again.
            this.trackedBabyStates.put(entry.getKey(), villager.isBaby());
        }
    }

    /**
     * Does nothing when disabled. Otherwise it draws a roll in [0, averageHealTicks) and lets the
     * policy decide from that roll, current health and max health whether to heal by healAmount.
     */
    private void applyHealthRegeneration(Villager villager, VillagerHealthRegenerationPolicy policy) {
        if (!policy.enabled()) {
            return;
        }

        if (policy.shouldHeal(villager.getRandom().nextInt(policy.averageHealTicks()), villager.getHealth(), villager.getMaxHealth())) {
            villager.heal(policy.healAmount());
        }
    }

    /**
     * Goals are removed from each tracked villager's selector. The goal map is then cleared as
     * well, so entries with no tracked villager are dropped too. The observed policy is reset to
     * the current config, so the next tick finds no conversion edge unless the config changes
     * after this.
     */
    public void clear() {
        for (Map.Entry<UUID, Villager> entry : this.trackedVillagers.entrySet()) {
            this.removeEmeraldTemptGoal(entry.getKey(), entry.getValue());
        }
        this.emeraldTemptGoals.clear();
        IronGolemSpawnHandler.clearAttemptTracking();
        this.trackedVillagers.clear();
        this.trackedBabyStates.clear();
        this.lastObservedPolicy = NitwitPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
    }

    /**
     * Builds the policy from the config as read at call time.
     */
    private void applyNitwitPolicy(
            Villager villager,
            NitwitPolicyHook hook,
            boolean newNitwitWouldAppear,
            boolean preventionAllowed,
            long gameTick
    ) {
        this.applyNitwitPolicy(
                villager,
                hook,
                newNitwitWouldAppear,
                preventionAllowed,
                gameTick,
                NitwitPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay())
        );
    }

    /**
     * Skips the service when conversion and prevention are both off. Only a converted result
     * changes the entity. When it does, the baby state is re-recorded, the locked trade cache is
     * invalidated as a profession change and the result status is logged at info.
     */
    private void applyNitwitPolicy(
            Villager villager,
            NitwitPolicyHook hook,
            boolean newNitwitWouldAppear,
            boolean preventionAllowed,
            long gameTick,
            NitwitPolicy policy
    ) {
        if (!policy.convertExistingNitwitsToUnemployed() && !policy.preventNewNitwits()) {
            return;
        }

        NitwitPolicyResult result = this.nitwitPolicyService.apply(
                new NitwitPolicyRequest(
                        this.villagerTarget(villager),
                        hook,
                        gameTick,
                        this.nitwitState(villager),
                        newNitwitWouldAppear,
                        preventionAllowed
                ),
                policy
        );
        if (!result.converted()) {
            return;
        }

        this.applyNitwitState(villager, result.villagerState());
        this.trackedBabyStates.put(villager.getUUID(), villager.isBaby());
        this.lockedTradeCacheService.invalidate(
                villager.getUUID(),
                LockedTradeCacheInvalidationReason.PROFESSION_CHANGED
        );
        VillagerOrdinance.LOGGER.info(
                "Applied nitwit policy {} to villager {} at {}",
                result.status(),
                villager.getUUID(),
                hook
        );
    }

    /**
     * Prunes dead or unloaded entries as tick does. Both flags are false, so the request carries
     * no new-nitwit appearance and no prevention permission; it is labelled CHUNK_OR_ENTITY_LOAD.
     */
    private void reapplyNitwitConversionToTrackedVillagers(NitwitPolicy policy, long gameTick) {
        for (Map.Entry<UUID, Villager> entry : this.trackedVillagers.entrySet()) {
            Villager villager = entry.getValue();
            if (!(villager.level() instanceof ServerLevel) || !villager.isAlive() || villager.isRemoved()) {
                this.removeEmeraldTemptGoal(entry.getKey(), villager);
                IronGolemSpawnHandler.forgetAttemptTracking(entry.getKey());
                this.trackedVillagers.remove(entry.getKey());
                this.trackedBabyStates.remove(entry.getKey());
                continue;
            }

            this.applyNitwitPolicy(villager, NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD, false, false, gameTick, policy);
        }
    }

    /**
     * Idempotent per UUID: when enabled, a goal is created and added only if none is recorded, so
     * repeated ticks never stack goals; when disabled, any recorded goal is removed.
     */
    private void syncEmeraldTemptGoal(Villager villager, boolean enabled) {
        UUID villagerUuid = villager.getUUID();
        VillagerEmeraldTemptGoal existingGoal = this.emeraldTemptGoals.get(villagerUuid);
        if (enabled) {
            if (existingGoal == null) {
                VillagerEmeraldTemptGoal goal = new VillagerEmeraldTemptGoal(villager);
                this.goalSelector(villager).addGoal(EMERALD_TEMPT_GOAL_PRIORITY, goal);
                this.emeraldTemptGoals.put(villagerUuid, goal);
            }

            return;
        }

        this.removeEmeraldTemptGoal(villagerUuid, villager);
    }

    /**
     * The map entry is removed first, and the goal selector is touched only if a goal had been
     * recorded, so calling this for a villager without a goal does nothing.
     */
    private void removeEmeraldTemptGoal(UUID villagerUuid, Villager villager) {
        VillagerEmeraldTemptGoal removedGoal = this.emeraldTemptGoals.remove(villagerUuid);
        if (removedGoal != null) {
            this.goalSelector(villager).removeGoal(removedGoal);
        }
    }

    /**
     * An access failure is rethrown unchecked as IllegalStateException.
     */
    private GoalSelector goalSelector(Villager villager) {
        try {
            return (GoalSelector) GOAL_SELECTOR_FIELD.get(villager);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to access Villager goal selector", exception);
        }
    }

    private static Field resolveMobField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(Mob.class, name);
    }

    /**
     * Clears the job: releases the job-site POI and erases the job-site, potential job-site and
     * last-worked memories, then sets profession NONE at the state's level. An adult state resets
     * age to 0; otherwise the villager becomes a baby. The brain is rebuilt last, and the cast
     * needs the villager to be in a ServerLevel.
     */
    private void applyNitwitState(Villager villager, VillagerNitwitState state) {
        villager.releasePoi(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
        villager.setVillagerData(villager.getVillagerData().withProfession(Minecraft12111Compat.villagerProfessionHolder(VillagerProfession.NONE)).withLevel(state.professionLevel()));
        if (state.adult()) {
            villager.setAge(0);
        } else {
            villager.setBaby(true);
        }
        villager.refreshBrain((ServerLevel) villager.level());
    }

    /**
     * Snapshot for the nitwit service: the adult flag as the inverse of isBaby, the profession id
     * as a string and the profession level.
     */
    private VillagerNitwitState nitwitState(Villager villager) {
        return new VillagerNitwitState(
                !villager.isBaby(),
                Minecraft12111Compat.professionId(villager.getVillagerData().profession()).toString(),
                villager.getVillagerData().level()
        );
    }

    /**
     * Identifies the villager by UUID, entity id and block position, with its dimension id as
     * text.
     */
    private VillagerTarget villagerTarget(Villager villager) {
        BlockPos blockPos = villager.blockPosition();
        return new VillagerTarget(
                villager.getUUID(),
                villager.getId(),
                new VillagerTarget.WorldPosition(
                        villager.level().dimension().identifier().toString(),
                        blockPos.getX(),
                        blockPos.getY(),
                        blockPos.getZ()
                )
        );
    }
}
