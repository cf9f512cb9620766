/*
 * Adds the picked-villager special model renderer to vanilla's special-renderer registry once the
 * vanilla bootstrap has filled it. Two TAIL injections cover the named and SRG method names, each
 * tolerant of a miss, and both lead to one registration helper that a static flag guards so the
 * codec is put at most once.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin.client;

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
     * Vanilla's map from renderer type id to unbaked renderer codec; entries put here become
     * decodable by that id.
     */
    @Shadow
    @Final
    private static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> ID_MAPPER;

    @Unique
    private static boolean villagerOrdinance$registered;

    /**
     * TAIL so vanilla's own entries are already in the mapper when this one is added.
     */
    @Inject(method = "bootstrap", at = @At("TAIL"), require = 0, remap = false)
    private static void villagerOrdinance$registerPickedVillagerRendererNamed(CallbackInfo callbackInfo) {
        villagerOrdinance$registerPickedVillagerRenderer(callbackInfo);
    }

    // Fallback target for environments that keep the SRG method name.
    @Inject(method = "m_374431_", at = @At("TAIL"), require = 0, remap = false)
    private static void villagerOrdinance$registerPickedVillagerRendererSrg(CallbackInfo callbackInfo) {
        villagerOrdinance$registerPickedVillagerRenderer(callbackInfo);
    }

    private static void villagerOrdinance$registerPickedVillagerRenderer(CallbackInfo callbackInfo) {
        // Both injections may fire in one runtime; this check keeps the second call from putting
        // the same id again.
        if (villagerOrdinance$registered) {
            return;
        }

        villagerOrdinance$registered = true;
        ID_MAPPER.put(PickedVillagerSpecialModelRenderer.TYPE_ID, PickedVillagerSpecialModelRenderer.Unbaked.MAP_CODEC);
    }
}
