/*
 * Fully replaces `GolemSensor.golemDetected`: at its head the detection is recorded through
 * `IronGolemSpawnHandler.markGolemDetected`, and the vanilla body is cancelled. The named and SRG
 * injections share one static helper, and `require = 0` lets whichever target is absent be
 * skipped.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin;

import art.arcane.pepsied.villagerordinance.villager.hook.IronGolemSpawnHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.sensing.GolemSensor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GolemSensor.class)
abstract class GolemSensorMixin {
    /**
     * Static because the target method is static.
     */
    @Inject(method = "golemDetected", at = @At("HEAD"), cancellable = true, require = 0)
    private static void villagerOrdinance$useConfiguredIronGolemCooldownNamed(LivingEntity entity, CallbackInfo callbackInfo) {
        villagerOrdinance$useConfiguredIronGolemCooldown(entity, callbackInfo);
    }

    @Inject(method = "m_26649_", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private static void villagerOrdinance$useConfiguredIronGolemCooldownSrg(LivingEntity entity, CallbackInfo callbackInfo) {
        villagerOrdinance$useConfiguredIronGolemCooldown(entity, callbackInfo);
    }

    private static void villagerOrdinance$useConfiguredIronGolemCooldown(LivingEntity entity, CallbackInfo callbackInfo) {
        IronGolemSpawnHandler.markGolemDetected(entity);
        // Cancelling means vanilla never sets its own detection state, so cooldown timing depends
        // entirely on the handler.
        callbackInfo.cancel();
    }
}
