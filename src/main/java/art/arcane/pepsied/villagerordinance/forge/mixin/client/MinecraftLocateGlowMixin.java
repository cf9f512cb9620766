/*
 * Forces the client to draw an outline on entities that the locate feature has picked, by hooking
 * the head of Minecraft's glow check and returning true for them. Two injections target the same
 * method under its mapped and intermediary names and share one helper, and require = 0 lets either
 * one miss without failing mixin application.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin.client;

import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class MinecraftLocateGlowMixin {
    /**
     * Cancellable HEAD injection, so setting a return value skips the vanilla check entirely.
     */
    @Inject(
            method = "shouldEntityAppearGlowing(Lnet/minecraft/world/entity/Entity;)Z",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void villagerOrdinance$forceLocateOutlineModern(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        villagerOrdinance$forceLocateOutline(entity, cir);
    }

    // Fallback target for environments that keep the intermediary method name.
    @Inject(
            method = "method_27022",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private void villagerOrdinance$forceLocateOutlineIntermediary(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        villagerOrdinance$forceLocateOutline(entity, cir);
    }

    private void villagerOrdinance$forceLocateOutline(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        // Only ever forces true; when the controller declines, the vanilla glow rules still
        // decide.
        if (VillagerLocateClientController.shouldForceGlow(entity)) {
            cir.setReturnValue(true);
        }
    }
}
