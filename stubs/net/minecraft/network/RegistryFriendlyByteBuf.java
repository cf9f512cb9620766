// Plain stand-in for Minecraft's RegistryFriendlyByteBuf, which is not served here.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/**
 * The buffer play packets are written to.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * Holds no registry access, unlike Minecraft's, which takes one.
     */
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }
}
