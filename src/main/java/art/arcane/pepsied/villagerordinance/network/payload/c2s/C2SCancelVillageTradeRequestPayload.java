/*
 * A client-to-server request with no fields, so the packet's fixed id is all it carries.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;

/**
 * Cancels the player's pending village trade request.
 */
public record C2SCancelVillageTradeRequestPayload() implements ClientToServerPayload {
    @Override
    public String packetId() {
        // The constant id for this payload type.
        return "c2s_cancel_village_trade_request";
    }
}
