/*
 * Forces the client's outline glow onto entities picked by VillagerLocateClientController. Two
 * optional head injections, one using the named method descriptor and one the intermediary name,
 * call a shared helper. The helper can only turn glow on; it never suppresses glow that vanilla
 * would show.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin.client;

import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Minecraft.class)
abstract class MinecraftLocateGlowMixin {
    @Inject(method = "shouldEntityAppearGlowing(Lnet/minecraft/world/entity/Entity;)Z", at = @At("HEAD"), cancellable = true, require = 0)
    private void villagerOrdinance$forceLocateOutlineModern(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        villagerOrdinance$forceLocateOutline(entity, cir);
    }

    @Inject(method = "method_27022", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void villagerOrdinance$forceLocateOutlineIntermediary(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        villagerOrdinance$forceLocateOutline(entity, cir);
    }

    /**
     * If shouldForceGlow is false, nothing is set, and the vanilla result stands.
     */
    private void villagerOrdinance$forceLocateOutline(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (VillagerLocateClientController.shouldForceGlow(entity)) {
            cir.setReturnValue(true);
        }
    }
}
