// Plain stand-in for Minecraft's StreamCodec, which is not served here.
package net.minecraft.network.codec;

/**
 * Writes a value to a buffer and reads it back; what encode writes, decode reads.
 */
public interface StreamCodec<B, V> extends StreamDecoder<B, V> {
    /**
     * No helper methods here, unlike Minecraft's.
     */
    void encode(B buffer, V value);
}
