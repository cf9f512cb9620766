// Plain stand-in for Forge's SimpleFlow, which is not served here.
package net.minecraftforge.network.simple;

import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.SimpleChannel;

/**
 * Adds messages in one direction to the channel, in order.
 */
public final class SimpleFlow<B, C> {
    private final SimpleChannel channel;
    private final boolean clientbound;

    SimpleFlow(SimpleChannel channel, boolean clientbound) {
        this.channel = channel;
        this.clientbound = clientbound;
    }

    public <M> SimpleFlow<B, C> addMain(Class<M> type, StreamCodec<B, M> codec, BiConsumer<M, CustomPayloadEvent.Context> handler) {
        this.channel.addMessage(this.clientbound, type, codec, handler);
        return this;
    }

    public SimpleChannel build() {
        return this.channel;
    }
}
