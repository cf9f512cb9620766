// Plain stand-in for Minecraft's LevelRenderState, which is not served here.
package net.minecraft.client.renderer.state;

/**
 * The level as a frame draws it.
 */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
