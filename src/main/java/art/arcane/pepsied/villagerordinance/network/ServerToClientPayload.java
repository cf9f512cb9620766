package art.arcane.pepsied.villagerordinance.network;

/**
 * A packet the server sends to one client. packetId is the id its loader channel is registered
 * under.
 */
public interface ServerToClientPayload {
    /**
     * Names the registered channel, so it must stay the same for every instance of a payload type.
     */
    String packetId();
}
