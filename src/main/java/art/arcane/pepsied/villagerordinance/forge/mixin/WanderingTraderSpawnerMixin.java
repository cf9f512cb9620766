/*
 * Changes how often wandering traders spawn and reports every spawn attempt. The `nextInt(int)`
 * roll inside `WanderingTraderSpawner.spawn` is redirected so its bound comes from
 * `WanderingTraderSpawnChanceHandler.resolveSpawnOneInXChance`, which receives vanilla's bound as
 * the default. A RETURN hook on the same method passes the level and whether `spawn` returned true
 * to `VillagerOrdinancePacketHandlers`. Both pieces are declared under the readable and SRG names
 * with `require = 0`.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.villager.hook.WanderingTraderSpawnChanceHandler;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTraderSpawner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(WanderingTraderSpawner.class)
abstract class WanderingTraderSpawnerMixin {
    /**
     * With no ordinal, every `nextInt(int)` call in `spawn` is routed here. Mixin passes the
     * receiver, the original bound, then the target method's own arguments (the level).
     */
    @Redirect(method = "spawn", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I"), require = 0)
    private int villagerOrdinance$redirectSpawnOneInXRollNamed(RandomSource randomSource, int defaultChanceBound, ServerLevel level) {
        return villagerOrdinance$redirectSpawnOneInXRoll(randomSource, defaultChanceBound, level);
    }

    @Redirect(method = "m_35915_", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;m_188503_(I)I"), require = 0, remap = false)
    private int villagerOrdinance$redirectSpawnOneInXRollSrg(RandomSource randomSource, int defaultChanceBound, ServerLevel level) {
        return villagerOrdinance$redirectSpawnOneInXRoll(randomSource, defaultChanceBound, level);
    }

    /**
     * Only the bound changes; the same random source still produces the roll. For example, a
     * resolved bound of 4 yields 0–3, so any single value has a 1-in-4 chance. `nextInt` rejects a
     * bound of zero or less.
     */
    private int villagerOrdinance$redirectSpawnOneInXRoll(RandomSource randomSource, int defaultChanceBound, ServerLevel level) {
        return randomSource.nextInt(WanderingTraderSpawnChanceHandler.resolveSpawnOneInXChance(defaultChanceBound));
    }

    /**
     * RETURN fires on every return path of `spawn`, so failed attempts are reported too.
     */
    @Inject(method = "spawn", at = @At("RETURN"), require = 0)
    private void villagerOrdinance$trackSpawnAttemptNamed(ServerLevel level, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$trackSpawnAttempt(level, callbackInfo.getReturnValueZ());
    }

    @Inject(method = "m_35915_", at = @At("RETURN"), require = 0, remap = false)
    private void villagerOrdinance$trackSpawnAttemptSrg(ServerLevel level, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$trackSpawnAttempt(level, callbackInfo.getReturnValueZ());
    }

    /**
     * `spawned` mirrors `spawn`'s boolean result, read with `getReturnValueZ` to avoid boxing.
     */
    private void villagerOrdinance$trackSpawnAttempt(ServerLevel level, boolean spawned) {
        VillagerOrdinancePacketHandlers.handleWanderingTraderSpawnAttempt(level, spawned);
    }
}
