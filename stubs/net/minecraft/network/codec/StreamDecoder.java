// Plain stand-in for Minecraft's StreamDecoder, which is not served here.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
