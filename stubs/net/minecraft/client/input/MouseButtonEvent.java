// Plain stand-in for Minecraft's MouseButtonEvent, which is not served here.
package net.minecraft.client.input;

/**
 * A mouse button pressed or released at a position in GUI coordinates; button 0 is the left one.
 */
public record MouseButtonEvent(double x, double y, int button) {
}
