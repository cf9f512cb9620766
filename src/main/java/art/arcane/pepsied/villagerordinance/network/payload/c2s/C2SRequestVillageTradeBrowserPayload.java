package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;

/**
 * Asks for the village trade browser's villagers within radius.
 */
public record C2SRequestVillageTradeBrowserPayload(
    int radius,
    long requestId
) implements ClientToServerPayload {
    /**
     * No villager target: the browser asks by radius alone, and requestId ties the answer to this
     * ask.
     */
    @Override
    public String packetId() {
        return "c2s_request_village_trade_browser";
    }
}
