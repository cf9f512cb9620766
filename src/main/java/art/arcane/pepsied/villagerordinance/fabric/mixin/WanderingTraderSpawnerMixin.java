/*
 * Changes wandering trader spawning in two places. Every random bound drawn inside spawn is
 * remapped by the chance handler before the roll. When spawn returns, the level and its boolean
 * outcome are passed to the packet handlers.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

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
     * Redirects every nextInt(int) call inside spawn; the handler maps the vanilla bound to a
     * configured one, so the returned bound must stay positive.
     */
    @Redirect(method = "spawn", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I"))
    private int villagerOrdinance$redirectSpawnOneInXRoll(
            RandomSource randomSource,
            int defaultChanceBound,
            ServerLevel level
    ) {
        // The roll still uses the game's own RandomSource, so only the bound differs from vanilla,
        // not where the randomness comes from.
        return randomSource.nextInt(WanderingTraderSpawnChanceHandler.resolveSpawnOneInXChance(defaultChanceBound));
    }

    @Inject(method = "spawn", at = @At("RETURN"))
    private void villagerOrdinance$trackSpawnAttempt(
            ServerLevel level,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // This runs at each return point of spawn. getReturnValueZ reads the method's primitive
        // boolean result directly, without boxing, before handing it on with the level.
        VillagerOrdinancePacketHandlers.handleWanderingTraderSpawnAttempt(level, cir.getReturnValueZ());
    }
}
