// Plain stand-in for Minecraft's PlayerList, which is not served here.
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * The players on a server, by UUID.
 */
public class PlayerList {
    private static final int VIEW_DISTANCE_CHUNKS = 10;

    private final Map<UUID, ServerPlayer> players = new LinkedHashMap<>();

    /**
     * A player joins: it is listed and added to its level.
     */
    public void placeNewPlayer(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        this.players.put(player.getUUID(), player);
        player.level().addFreshEntity(player);
    }

    /**
     * Null when no such player is on the server.
     */
    public ServerPlayer getPlayer(UUID uuid) {
        return this.players.get(uuid);
    }

    /**
     * How far, in chunks, players see.
     */
    public int getViewDistance() {
        // Fixed in this stub; Minecraft's comes from the server settings.
        return VIEW_DISTANCE_CHUNKS;
    }
}
