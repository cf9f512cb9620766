/*
 * Registers the picked-villager special model renderer in vanilla's SpecialModelRenderers id
 * mapper once the built-in entries are bootstrapped. The shadowed ID_MAPPER gives access to the
 * private static mapper, and a static flag guards the registration.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin.client;

import art.arcane.pepsied.villagerordinance.client.render.PickedVillagerSpecialModelRenderer;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SpecialModelRenderers.class)
abstract class PickedVillagerSpecialModelRenderersMixin {
    /**
     * Shadowed so this mixin can put into the same mapper vanilla fills during bootstrap.
     */
    @Shadow
    @Final
    private static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> ID_MAPPER;

    /**
     * Static, so it covers the whole process. It stays true after the first bootstrap.
     */
    @Unique
    private static boolean villagerOrdinance$registered;

    @Inject(method = "bootstrap", at = @At("TAIL"))
    private static void villagerOrdinance$registerPickedVillagerRenderer(CallbackInfo callbackInfo) {
        // If bootstrap runs again, this return keeps the same id from being put a second time.
        if (villagerOrdinance$registered) {
            return;
        }
        villagerOrdinance$registered = true;
        // Runs at TAIL, after vanilla has filled the mapper, and pairs the renderer's type id with
        // its unbaked codec.
        ID_MAPPER.put(PickedVillagerSpecialModelRenderer.TYPE_ID, PickedVillagerSpecialModelRenderer.Unbaked.MAP_CODEC);
    }
}
