// Plain stand-in for Forge's SimpleProtocol, which is not served here.
package net.minecraftforge.network.simple;

import net.minecraftforge.network.SimpleChannel;

/**
 * The messages of a channel's play protocol, in each direction.
 */
public final class SimpleProtocol<B, C> {
    private final SimpleChannel channel;

    public SimpleProtocol(SimpleChannel channel) {
        this.channel = channel;
    }

    public SimpleFlow<B, C> clientbound() {
        return new SimpleFlow<>(this.channel, true);
    }

    public SimpleFlow<B, C> serverbound() {
        return new SimpleFlow<>(this.channel, false);
    }
}
