/*
 * Brackets SpecialModelWrapper.update with a push and a pop of the item display context on
 * PickedVillagerSpecialModelRenderContext. This lets code running during update read which display
 * context is being rendered. The push and pop must stay paired so the context's stack stays
 * balanced across nested or repeated updates.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin.client;

import art.arcane.pepsied.villagerordinance.client.render.PickedVillagerSpecialModelRenderContext;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.item.SpecialModelWrapper;
import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpecialModelWrapper.class)
abstract class SpecialModelWrapperMixin {
    @Inject(method = "update", at = @At("HEAD"))
    private void villagerOrdinance$pushDisplayContext(
            ItemStackRenderState renderState,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed,
            CallbackInfo callbackInfo
    ) {
        // Runs before any vanilla update work, so everything update calls already sees this
        // display context.
        PickedVillagerSpecialModelRenderContext.push(displayContext);
    }

    /**
     * RETURN fires before each return instruction in update, so every normal exit pops what the
     * head pushed. An exception thrown out of update skips the pop.
     */
    @Inject(method = "update", at = @At("RETURN"))
    private void villagerOrdinance$popDisplayContext(
            ItemStackRenderState renderState,
            ItemStack stack,
            ItemModelResolver resolver,
            ItemDisplayContext displayContext,
            ClientLevel level,
            ItemOwner owner,
            int seed,
            CallbackInfo callbackInfo
    ) {
        PickedVillagerSpecialModelRenderContext.pop();
    }
}
