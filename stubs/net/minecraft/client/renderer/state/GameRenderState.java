// Plain stand-in for Minecraft's GameRenderState, which is not served here.
package net.minecraft.client.renderer.state;

/**
 * What a frame draws.
 */
public class GameRenderState {
    public final LevelRenderState levelRenderState = new LevelRenderState();
}
