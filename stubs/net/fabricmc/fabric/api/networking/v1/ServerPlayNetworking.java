// Plain stand-in for Fabric API's ServerPlayNetworking, which is not served here.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The server's end of the play connection, in-process: payloads go over the wire as the bytes
 * their registered codecs write. What the host hands in from a client is decoded and given to the
 * receiver of its type; what is sent to a player waits, encoded, until the client end takes it.
 */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();
    private static final Map<ServerPlayer, List<SentPayload>> SENT = new IdentityHashMap<>();

    private ServerPlayNetworking() {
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
     * Encodes the payload with its clientbound codec; throws IllegalArgumentException when its type
     * is not registered clientbound.
     */
    @SuppressWarnings("unchecked")
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Objects.requireNonNull(player, "player");
        Identifier id = payload.type().id();
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) PayloadTypeRegistry.clientboundPlay().codec(id);
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + id + " is not registered clientbound");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
        codec.encode(buffer, payload);
        synchronized (SENT) {
            SENT.computeIfAbsent(player, ignored -> new ArrayList<>()).add(new SentPayload(id, buffer));
        }
    }

    /**
     * Host side: what was sent to the player since the last call, oldest first.
     */
    public static List<SentPayload> takeSent(ServerPlayer player) {
        synchronized (SENT) {
            List<SentPayload> sent = SENT.remove(player);
            return sent == null ? List.of() : sent;
        }
    }

    /**
     * Host side: a payload of that type arrived from the player's client as those bytes. It is
     * decoded with its serverbound codec and handed to the type's receiver. Throws
     * IllegalArgumentException when the type is not registered serverbound or has no receiver.
     */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, Identifier id, RegistryFriendlyByteBuf buffer) {
        Objects.requireNonNull(player, "player");
        StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, ? extends CustomPacketPayload>) PayloadTypeRegistry.serverboundPlay().codec(id);
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(id);
        if (codec == null || handler == null) {
            throw new IllegalArgumentException("No serverbound codec and receiver for payload type " + id);
        }
        // The receiver runs on the caller's thread here, but Fabric API runs play receivers on the
        // server thread.
        handler.receive(codec.decode(buffer), () -> player);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }

    /**
     * One payload on its way to a client: its type's id and the bytes its codec wrote.
     */
    public record SentPayload(Identifier id, RegistryFriendlyByteBuf buffer) {
    }
}
