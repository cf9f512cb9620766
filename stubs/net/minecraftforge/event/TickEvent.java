// Plain stand-in for Forge's TickEvent, which is not served here.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public final class TickEvent {
    private TickEvent() {
    }

    public static final class ServerTickEvent {
        private ServerTickEvent() {
        }

        /**
         * Posted after each server tick.
         */
        public record Post(MinecraftServer server) {
        }
    }

    public static final class ClientTickEvent {
        private ClientTickEvent() {
        }

        /**
         * Posted after each client tick.
         */
        public record Post() {
        }
    }
}
