package art.arcane.pepsied.villagerordinance.network;

/**
 * A packet the client sends to the server. packetId is the id its loader channel is registered
 * under.
 */
public interface ClientToServerPayload {
    /**
     * Names the registered channel, so it must stay the same for every instance of a payload type.
     */
    String packetId();
}
