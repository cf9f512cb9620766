/*
 * Records which villager each player may use as a remote merchant, and under which open container.
 * On the server, each player UUID maps to at most one session in a concurrent map. approveServer
 * binds the session to a container id, while approveServerPending uses a wildcard that matches any
 * container. Sessions are cleared per player or per villager. allows checks the player's current
 * menu id, asking the client sync state on the client side and the session map on the server side.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public final class RemoteMerchantValidityAccess {
    /**
     * This sentinel matches every container id in serverAllows.
     */
    private static final int ANY_CONTAINER_ID = -1;
    /**
     * Keyed by player UUID, so a new approval replaces that player's previous session.
     */
    private static final Map<UUID, ServerRemoteMerchantSession> SERVER_REMOTE_SESSIONS = new ConcurrentHashMap<>();

    private RemoteMerchantValidityAccess() {
    }

    public static boolean allows(Player player, UUID villagerUuid) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        // The id of the menu the player currently has open is what gets checked against the
        // session.
        int containerId = player.containerMenu.containerId;
        if (player.level().isClientSide()) {
            return VillagerOrdinanceClientSyncState.remoteMerchantValidityAllowed(villagerUuid, containerId);
        }
        return serverAllows(player.getUUID(), villagerUuid, containerId);
    }

    public static void approveServer(UUID playerUuid, VillagerTarget villager, int containerId) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(villager, "villager");
        // Negative ids are rejected here, so a bound session can never equal the wildcard.
        if (containerId < 0) {
            throw new IllegalArgumentException("containerId must be >= 0");
        }
        SERVER_REMOTE_SESSIONS.put(playerUuid, new ServerRemoteMerchantSession(villager, containerId));
    }

    public static void approveServerPending(UUID playerUuid, VillagerTarget villager) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(villager, "villager");
        SERVER_REMOTE_SESSIONS.put(playerUuid, new ServerRemoteMerchantSession(villager, ANY_CONTAINER_ID));
    }

    public static void clearServerPlayer(UUID playerUuid) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        SERVER_REMOTE_SESSIONS.remove(playerUuid);
    }

    public static void clearServerVillager(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        // Removes every player's session that targets this villager.
        SERVER_REMOTE_SESSIONS.entrySet().removeIf(entry -> entry.getValue().villager().villagerUuid().equals(villagerUuid));
    }

    public static boolean serverAllows(UUID playerUuid, UUID villagerUuid, int containerId) {
        Objects.requireNonNull(playerUuid, "playerUuid");
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        ServerRemoteMerchantSession session = SERVER_REMOTE_SESSIONS.get(playerUuid);
        // A session for villager V with container 5 allows (V, 5) but not (V, 6). A pending
        // session for V allows V with any container id.
        return session != null
                && (session.containerId() == ANY_CONTAINER_ID || session.containerId() == containerId)
                && session.villager().villagerUuid().equals(villagerUuid);
    }

    public static Map<UUID, ServerRemoteMerchantSession> serverSessionsSnapshot() {
        // Returns an immutable copy, so later approvals or clears do not show up in it.
        return Map.copyOf(SERVER_REMOTE_SESSIONS);
    }

    public record ServerRemoteMerchantSession(VillagerTarget villager, int containerId) {
        public ServerRemoteMerchantSession {
            Objects.requireNonNull(villager, "villager");
            if (containerId < ANY_CONTAINER_ID) {
                throw new IllegalArgumentException("containerId must be >= 0");
            }
        }
    }
}
