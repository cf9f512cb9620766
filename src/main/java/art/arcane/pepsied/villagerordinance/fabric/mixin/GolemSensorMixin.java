/*
 * Replaces vanilla golem detection. At the head of GolemSensor.golemDetected, the entity is passed
 * to IronGolemSpawnHandler.markGolemDetected and the vanilla body is cancelled, so only the
 * handler records the detection.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

import art.arcane.pepsied.villagerordinance.villager.hook.IronGolemSpawnHandler;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.sensing.GolemSensor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GolemSensor.class)
abstract class GolemSensorMixin {
    @Inject(method = "golemDetected", at = @At("HEAD"), cancellable = true)
    private static void villagerOrdinance$useConfiguredIronGolemCooldown(
            LivingEntity entity,
            CallbackInfo ci
    ) {
        IronGolemSpawnHandler.markGolemDetected(entity);
        // Cancelling unconditionally means none of the vanilla method body runs, whatever the
        // handler did.
        ci.cancel();
    }
}
