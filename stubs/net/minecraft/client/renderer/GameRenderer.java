// Plain stand-in for Minecraft's GameRenderer, which is not served here.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.state.GameRenderState;

/**
 * Draws the frames; nothing is drawn here.
 */
public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final GameRenderState gameRenderState = new GameRenderState();

    public Camera getMainCamera() {
        return this.mainCamera;
    }

    public GameRenderState getGameRenderState() {
        return this.gameRenderState;
    }
}
