// Plain stand-in for Minecraft's CameraRenderState, which is not served here.
package net.minecraft.client.renderer.state;

/**
 * The camera as a frame sees it; nothing is drawn here, so it holds nothing.
 */
public class CameraRenderState {
}
