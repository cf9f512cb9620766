// Plain stand-in for Minecraft's FormattedCharSequence, which is not served here.
package net.minecraft.util;

/**
 * Text laid out for drawing, in visual order; here just its characters.
 */
public record FormattedCharSequence(String text) {
}
