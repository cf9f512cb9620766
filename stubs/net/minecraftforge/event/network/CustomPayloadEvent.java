// Plain stand-in for Forge's CustomPayloadEvent, which is not served here.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {
    }

    /**
     * Where a packet arrived: on the server from a player, or on the client (no sender).
     */
    public static final class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        /**
         * The player who sent the packet; null on the client.
         */
        public ServerPlayer getSender() {
            return this.sender;
        }
    }
}
