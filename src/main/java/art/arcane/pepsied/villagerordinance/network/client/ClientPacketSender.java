package art.arcane.pepsied.villagerordinance.network.client;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;

/**
 * Sends one client-to-server payload through the active loader's networking.
 */
@FunctionalInterface
public interface ClientPacketSender {
    /**
     * The payload's packetId, not the caller, picks the channel it goes out on.
     */
    void send(ClientToServerPayload payload);
}
