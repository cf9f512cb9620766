/*
 * Changes iron-golem spawning and reacts to career level-ups on `Villager`, with each hook
 * declared under both the readable and SRG names. `spawnGolemIfNeeded` is always cancelled, and
 * its work is handed to `IronGolemSpawnHandler`. `golemSpawnConditionsMet` is short-circuited
 * according to the handler's disable and sleep settings. `increaseMerchantCareer` is bracketed:
 * the HEAD hook stores the current level in a per-villager field, and the TAIL hook passes that
 * stored level to `VillagerOrdinancePacketHandlers`. The two career hooks must both run on the
 * same call for the stored value to be meaningful.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.villager.hook.IronGolemSpawnHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
abstract class VillagerMixin {
    /**
     * Per-villager scratch value, written at the head of a career increase and read at its tail.
     * It starts at 0 until the first increase.
     */
    @Unique
    private int villagerOrdinance$careerLevelBeforeIncrease;

    @Inject(method = "spawnGolemIfNeeded", at = @At("HEAD"), cancellable = true, require = 0)
    private void villagerOrdinance$cancelIronGolemSpawnsWhenDisabledNamed(ServerLevel level, long gameTime, int requiredVillagers, CallbackInfo callbackInfo) {
        villagerOrdinance$cancelIronGolemSpawnsWhenDisabled(level, gameTime, requiredVillagers, callbackInfo);
    }

    @Inject(method = "m_35397_", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void villagerOrdinance$cancelIronGolemSpawnsWhenDisabledSrg(ServerLevel level, long gameTime, int requiredVillagers, CallbackInfo callbackInfo) {
        villagerOrdinance$cancelIronGolemSpawnsWhenDisabled(level, gameTime, requiredVillagers, callbackInfo);
    }

    /**
     * Always cancels, so vanilla spawn logic never runs and the handler alone decides whether to
     * spawn.
     */
    private void villagerOrdinance$cancelIronGolemSpawnsWhenDisabled(ServerLevel level, long gameTime, int requiredVillagers, CallbackInfo callbackInfo) {
        IronGolemSpawnHandler.handleSpawnAttempt((Villager) (Object) this, level, gameTime, requiredVillagers);
        callbackInfo.cancel();
    }

    @Inject(method = "golemSpawnConditionsMet", at = @At("HEAD"), cancellable = true, require = 0)
    private void villagerOrdinance$overrideIronGolemSleepRequirementNamed(long gameTime, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$overrideIronGolemSleepRequirement(gameTime, callbackInfo);
    }

    @Inject(method = "m_35392_", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void villagerOrdinance$overrideIronGolemSleepRequirementSrg(long gameTime, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$overrideIronGolemSleepRequirement(gameTime, callbackInfo);
    }

    /**
     * Order matters: the disabled check comes first, so disabling wins over the sleep setting.
     * Disabled returns `false`. Enabled with sleep not required returns `true`. Enabled with sleep
     * required sets nothing and lets vanilla evaluate its own conditions.
     */
    private void villagerOrdinance$overrideIronGolemSleepRequirement(long gameTime, CallbackInfoReturnable<Boolean> callbackInfo) {
        if (IronGolemSpawnHandler.ironGolemSpawnsDisabled()) {
            callbackInfo.setReturnValue(false);
            return;
        }
        if (!IronGolemSpawnHandler.requireRecentSleep()) {
            callbackInfo.setReturnValue(true);
        }
    }

    @Inject(method = "increaseMerchantCareer", at = @At("HEAD"), require = 0)
    private void villagerOrdinance$captureCareerLevelBeforeIncreaseNamed(CallbackInfo callbackInfo) {
        villagerOrdinance$rememberCareerLevelBeforeIncrease(callbackInfo);
    }

    @Inject(method = "m_35528_", at = @At("HEAD"), require = 0, remap = false)
    private void villagerOrdinance$captureCareerLevelBeforeIncreaseSrg(CallbackInfo callbackInfo) {
        villagerOrdinance$rememberCareerLevelBeforeIncrease(callbackInfo);
    }

    private void villagerOrdinance$rememberCareerLevelBeforeIncrease(CallbackInfo callbackInfo) {
        // Read before vanilla raises the level; for example, 2 is stored here and the tail hook
        // sees the villager at 3.
        villagerOrdinance$careerLevelBeforeIncrease = ((Villager) (Object) this).getVillagerData().level();
    }

    @Inject(method = "increaseMerchantCareer", at = @At("TAIL"), require = 0)
    private void villagerOrdinance$reapplyStoredPreviewAfterCareerIncreaseNamed(CallbackInfo callbackInfo) {
        villagerOrdinance$finishCareerIncrease(callbackInfo);
    }

    @Inject(method = "m_35528_", at = @At("TAIL"), require = 0, remap = false)
    private void villagerOrdinance$reapplyStoredPreviewAfterCareerIncreaseSrg(CallbackInfo callbackInfo) {
        villagerOrdinance$finishCareerIncrease(callbackInfo);
    }

    private void villagerOrdinance$finishCareerIncrease(CallbackInfo callbackInfo) {
        // The stored pre-increase level lets the handler compare it with the villager's now-raised
        // level.
        VillagerOrdinancePacketHandlers.handleVillagerCareerLevelIncrease((Villager) (Object) this, villagerOrdinance$careerLevelBeforeIncrease);
    }
}
