/*
 * Routes villager iron-golem spawning and career-level increases through the mod's handlers.
 * spawnGolemIfNeeded is always cancelled after IronGolemSpawnHandler gets the attempt, and
 * golemSpawnConditionsMet is overridden from the handler's settings. increaseMerchantCareer is
 * bracketed: the head injection stores the old level in a per-villager field, and the tail
 * injection passes it to VillagerOrdinancePacketHandlers. Because the field is shared between
 * them, the head must run before the tail within the same call.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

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
     * Holds a meaningful value only between the head and tail injections of one
     * increaseMerchantCareer call. It is overwritten on every call.
     */
    @Unique
    private int villagerOrdinance$careerLevelBeforeIncrease;

    @Inject(method = "spawnGolemIfNeeded", at = @At("HEAD"), cancellable = true)
    private void villagerOrdinance$cancelIronGolemSpawnsWhenDisabled(
            ServerLevel level,
            long gameTime,
            int requiredVillagers,
            CallbackInfo ci
    ) {
        IronGolemSpawnHandler.handleSpawnAttempt((Villager) (Object) this, level, gameTime, requiredVillagers);
        // The vanilla spawn logic never runs here, so whether a golem appears rests entirely on
        // handleSpawnAttempt.
        ci.cancel();
    }

    @Inject(method = "golemSpawnConditionsMet", at = @At("HEAD"), cancellable = true)
    private void villagerOrdinance$overrideIronGolemSleepRequirement(
            long gameTime,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // The disabled check comes first so it wins over the sleep override: a disabled setting
        // gives false even when sleep is not required.
        if (IronGolemSpawnHandler.ironGolemSpawnsDisabled()) {
            cir.setReturnValue(false);
            return;
        }
        // When recent sleep is required, no return value is set and the vanilla check decides.
        if (!IronGolemSpawnHandler.requireRecentSleep()) {
            cir.setReturnValue(true);
        }
    }

    @Inject(method = "increaseMerchantCareer", at = @At("HEAD"))
    private void villagerOrdinance$captureCareerLevelBeforeIncrease(
            ServerLevel level,
            CallbackInfo ci
    ) {
        // Read before the vanilla body raises the level. For example, 2 is stored here while the
        // villager is at 3 by the tail injection.
        this.villagerOrdinance$careerLevelBeforeIncrease = ((Villager) (Object) this).getVillagerData().level();
    }

    @Inject(method = "increaseMerchantCareer", at = @At("TAIL"))
    private void villagerOrdinance$reapplyStoredPreviewAfterCareerIncrease(
            ServerLevel level,
            CallbackInfo ci
    ) {
        VillagerOrdinancePacketHandlers.handleVillagerCareerLevelIncrease(
                (Villager) (Object) this,
                this.villagerOrdinance$careerLevelBeforeIncrease
        );
    }
}
