/*
 * Callback that sends one server-to-client payload to one player; it can be supplied as a lambda.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;

import net.minecraft.server.level.ServerPlayer;

@FunctionalInterface
public interface ServerPacketSender {
    void send(ServerPlayer player, ServerToClientPayload payload);
}
