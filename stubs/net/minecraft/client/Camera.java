// Plain stand-in for Minecraft's Camera, which is not served here.
package net.minecraft.client;

/**
 * Where the world is seen from; nothing is drawn here, so it holds nothing.
 */
public class Camera {
}
