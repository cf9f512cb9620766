// Plain stand-in for Fabric API's ClientPlayNetworking, which is not served here.
package net.fabricmc.fabric.api.client.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The client's end of the play connection, in-process: payloads go over the wire as the bytes
 * their registered codecs write. What the client sends waits, encoded, until the host takes it to
 * the server; what the host hands in from the server is decoded and given to the receiver of its
 * type.
 */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final List<SentPayload> SENT = new ArrayList<>();

    private ClientPlayNetworking() {
    }

    /**
     * False, and the handler is not kept, when a receiver for that type is already registered.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(handler, "handler");
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Encodes the payload with its serverbound codec; throws IllegalArgumentException when its type
     * is not registered serverbound.
     */
    @SuppressWarnings("unchecked")
    public static void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered serverbound");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        synchronized (SENT) {
            SENT.add(new SentPayload(id, buffer));
        }
    }

    /**
     * Host side: what the client sent since the last call, oldest first.
     */
    public static List<SentPayload> takeSent() {
        synchronized (SENT) {
            List<SentPayload> sent = List.copyOf(SENT);
            SENT.clear();
            return sent;
        }
    }

    /**
     * Host side: a payload of that type arrived from the server as those bytes. It is decoded with
     * its clientbound codec and handed to the type's receiver. Throws IllegalArgumentException
     * when the type is not registered clientbound or has no receiver.
     */
    @SuppressWarnings("unchecked")
    public static void receive(Identifier id, RegistryFriendlyByteBuf buffer) {
        StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().codec(id);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            throw new IllegalArgumentException("No clientbound codec and receiver for payload type " + id);
        }
        // The receiver runs on the caller's thread here, but Fabric API runs play receivers on the
        // client thread.
        handler.receive(codec.decode(buffer), Minecraft::getInstance);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }

    /**
     * One payload on its way to the server: its type's id and the bytes its codec wrote.
     */
    public record SentPayload(Identifier id, RegistryFriendlyByteBuf buffer) {
    }
}
