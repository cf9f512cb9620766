// Plain stand-in for Minecraft's EntityRenderDispatcher, which is not served here.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Turns entities into render states and submits them; nothing is drawn here.
 */
public class EntityRenderDispatcher {
    public void prepare(Camera camera, Entity cameraEntity) {
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        // Sets only the current position and ignores partialTick; Minecraft's dispatcher
        // interpolates it.
        EntityRenderState state = new EntityRenderState();
        state.x = entity.getX();
        state.y = entity.getY();
        state.z = entity.getZ();
        return state;
    }

    public void submit(EntityRenderState state, CameraRenderState cameraState, double x, double y, double z, PoseStack poseStack, SubmitNodeCollector collector) {
    }
}
