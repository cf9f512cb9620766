// Plain stand-in for Minecraft's SpecialModelRenderers, which is not served here.
package net.minecraft.client.renderer.special;

/**
 * The registry of special model renderer types; mods register theirs by mixin.
 */
public final class SpecialModelRenderers {
    private SpecialModelRenderers() {
    }
}
