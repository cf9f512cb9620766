// Plain stand-in for Forge's ServerStoppingEvent, which is not served here.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public final class ServerStoppingEvent {
    private final MinecraftServer server;

    public ServerStoppingEvent(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return this.server;
    }
}
