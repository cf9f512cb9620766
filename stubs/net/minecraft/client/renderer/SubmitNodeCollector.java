// Plain stand-in for Minecraft's SubmitNodeCollector, which is not served here.
package net.minecraft.client.renderer;

/**
 * Collects what a frame draws; nothing is drawn here.
 */
public interface SubmitNodeCollector {
}
