// Plain stand-in for Forge's SimpleChannel, which is not served here.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.simple.SimpleProtocol;

/**
 * A channel of messages over the play connection, in-process. Each message class has a
 * discriminator (its registration order over both directions), a codec and a handler. A message
 * sent goes over the wire as its discriminator and the bytes its codec wrote, and waits until the
 * host takes it to the other end, which decodes it and runs its handler.
 */
public final class SimpleChannel {
    private static final Map<Identifier, SimpleChannel> CHANNELS = new ConcurrentHashMap<>();

    private final Identifier name;
    private final List<Message> messages = new ArrayList<>();
    private final Map<Class<?>, Message> messagesByClass = new HashMap<>();
    private final List<SentPacket> sent = new ArrayList<>();

    SimpleChannel(Identifier name) {
        this.name = name;
        CHANNELS.put(name, this);
    }

    /**
     * Host side: the channel built under that name, or null.
     */
    public static SimpleChannel byName(Identifier name) {
        return CHANNELS.get(name);
    }

    public SimpleProtocol<RegistryFriendlyByteBuf, Object> play() {
        return new SimpleProtocol<>(this);
    }

    /**
     * Used by the flows: adds a message class in one direction; throws when it is already there.
     */
    @SuppressWarnings("unchecked")
    public synchronized void addMessage(boolean clientbound, Class<?> type, StreamCodec<?, ?> codec,
            BiConsumer<?, CustomPayloadEvent.Context> handler) {
        Message message = new Message(this.messages.size(), clientbound,
                (StreamCodec<RegistryFriendlyByteBuf, Object>) codec, (BiConsumer<Object, CustomPayloadEvent.Context>) handler);
        if (this.messagesByClass.putIfAbsent(Objects.requireNonNull(type, "type"), message) != null) {
            throw new IllegalStateException("Message " + type.getName() + " is already registered on " + this.name);
        }
        this.messages.add(message);
    }

    /**
     * Throws IllegalArgumentException when the message's class is not registered in the
     * direction of the target.
     */
    public synchronized void send(Object message, PacketDistributor.PacketTarget target) {
        Message registered = this.messagesByClass.get(message.getClass());
        if (registered == null || registered.clientbound() == target.toServer()) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered "
                    + (target.toServer() ? "serverbound" : "clientbound") + " on " + this.name);
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        buffer.writeInt(registered.discriminator());
        registered.codec().encode(buffer, message);
        this.sent.add(new SentPacket(target, buffer));
    }

    /**
     * Host side: what was sent on this channel since the last call, oldest first.
     */
    public synchronized List<SentPacket> takeSent() {
        List<SentPacket> taken = List.copyOf(this.sent);
        this.sent.clear();
        return taken;
    }

    /**
     * Host side: a packet of this channel arrived as those bytes, on the server from the context's
     * sender or on the client when it has none; returns the message its handler was given. Throws
     * IllegalArgumentException for an unknown discriminator or a message that does not go that way.
     */
    public Object receive(RegistryFriendlyByteBuf buffer, CustomPayloadEvent.Context context) {
        int discriminator = buffer.readInt();
        Message message;
        synchronized (this) {
            message = discriminator >= 0 && discriminator < this.messages.size() ? this.messages.get(discriminator) : null;
        }
        if (message == null || message.clientbound() != (context.getSender() == null)) {
            throw new IllegalArgumentException("No message " + discriminator + " arrives there on " + this.name);
        }
        Object decoded = message.codec().decode(buffer);
        message.handler().accept(decoded, context);
        return decoded;
    }

    private record Message(int discriminator, boolean clientbound, StreamCodec<RegistryFriendlyByteBuf, Object> codec,
            BiConsumer<Object, CustomPayloadEvent.Context> handler) {
    }

    /**
     * One packet on its way: where it goes and its bytes.
     */
    public record SentPacket(PacketDistributor.PacketTarget target, RegistryFriendlyByteBuf buffer) {
    }
}
