/*
 * Lets the Forge item-rendering hook draw the picked-villager item by handing each
 * special-renderer call for a stack to the shared PickedVillagerItemRenderer, so no drawing logic
 * lives in the Forge class itself.
 */
package art.arcane.pepsied.villagerordinance.forge.item;

import art.arcane.pepsied.villagerordinance.client.render.PickedVillagerItemRenderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class ForgePickedVillagerItemRenderer extends BlockEntityWithoutLevelRenderer {
    public ForgePickedVillagerItemRenderer(BlockEntityRenderDispatcher dispatcher, EntityModelSet modelSet) {
        super(dispatcher, modelSet);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // All six arguments, including packed light and overlay, are forwarded unchanged, so any
        // change to how the item looks belongs in the shared renderer.
        PickedVillagerItemRenderer.render(stack, displayContext, poseStack, bufferSource, packedLight, packedOverlay);
    }
}
