// Plain stand-in for Minecraft's StreamMemberEncoder, which is not served here.
package net.minecraft.network.codec;

/**
 * Writes a value to a buffer, the value coming first, as a value's own write method does.
 */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
