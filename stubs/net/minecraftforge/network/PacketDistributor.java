// Plain stand-in for Forge's PacketDistributor, which is not served here.
package net.minecraftforge.network;

import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;

/**
 * Where a packet goes: to one player's client, or from the client to the server.
 */
public final class PacketDistributor {
    public static final PacketDistributor PLAYER = new PacketDistributor(true);
    public static final PacketDistributor SERVER = new PacketDistributor(false);

    private final boolean toPlayer;

    private PacketDistributor(boolean toPlayer) {
        this.toPlayer = toPlayer;
    }

    public PacketTarget noArg() {
        if (this.toPlayer) {
            throw new IllegalStateException("Sending to a player needs the player");
        }
        return new PacketTarget(null);
    }

    public PacketTarget with(ServerPlayer player) {
        if (!this.toPlayer) {
            throw new IllegalStateException("Sending to the server takes no player");
        }
        return new PacketTarget(Objects.requireNonNull(player, "player"));
    }

    /**
     * The player whose client gets the packet; null for the server.
     */
    public record PacketTarget(ServerPlayer player) {
        public boolean toServer() {
            return this.player == null;
        }
    }
}
