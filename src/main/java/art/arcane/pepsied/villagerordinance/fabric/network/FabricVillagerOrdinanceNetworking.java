/*
 * Connects the mod's Fabric play-network channel to the shared packet handlers. Client-to-server
 * payload types are registered first. Each packet id then gets a global receiver that decodes the
 * raw bytes with the Forge codec and passes the result, with the sending player, to the matching
 * handler. Most handlers also receive sendToPlayer. It encodes a server-to-client payload with the
 * same codec and sends it under the type looked up by its packet id, so both loaders share one
 * wire format.
 */
package art.arcane.pepsied.villagerordinance.fabric.network;

import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class FabricVillagerOrdinanceNetworking {
    private FabricVillagerOrdinanceNetworking() {
    }

    /**
     * Registers the payload types in the Fabric registry and fills the id lookup before any
     * receiver is attached. c2sType would also trigger this lazily, so this call makes the order
     * explicit.
     */
    public static void registerServerReceivers() {
        FabricVillagerOrdinancePayloadTypes.ensureRegistered();

        // Each id string must match one registered in FabricVillagerOrdinancePayloadTypes,
        // otherwise c2sType throws a NullPointerException naming the id. The lambda binds
        // sendToPlayer as the reply path, so the shared handler sends its replies through the
        // Fabric channel.
        registerServerReceiver(
                "c2s_start_auto_cycle",
                ForgePacketCodec::readStartAutoCycle,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleStartAutoCycle(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_stop_auto_cycle",
                ForgePacketCodec::readStopAutoCycle,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleStopAutoCycle(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_update_condition_tree",
                ForgePacketCodec::readUpdateConditionTree,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleUpdateConditionTree(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        // This handler takes only the player and the payload, so it is passed directly and gets no
        // reply path. The cancel-trade-request receiver below is wired the same way.
        registerServerReceiver(
                "c2s_update_view_preferences",
                ForgePacketCodec::readUpdateViewPreferences,
                VillagerOrdinancePacketHandlers::handleUpdateViewPreferences
        );
        registerServerReceiver(
                "c2s_request_manual_reroll",
                ForgePacketCodec::readRequestManualReroll,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestManualReroll(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_nearest_match_rollback",
                ForgePacketCodec::readRequestNearestMatchRollback,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestNearestMatchRollback(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_pickup_villager",
                ForgePacketCodec::readRequestPickupVillager,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestPickupVillager(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_empty_villager_inventory",
                ForgePacketCodec::readRequestEmptyVillagerInventory,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestEmptyVillagerInventory(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_take_villager_inventory_stack",
                ForgePacketCodec::readRequestTakeVillagerInventoryStack,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestTakeVillagerInventoryStack(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_detrain",
                ForgePacketCodec::readRequestDetrain,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestDetrain(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_poi_action",
                ForgePacketCodec::readRequestPoiAction,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestPoiAction(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_locate_villagers_by_enchantment",
                ForgePacketCodec::readLocateVillagersByEnchantment,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleLocateVillagersByEnchantment(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_request_village_trade_browser",
                ForgePacketCodec::readRequestVillageTradeBrowser,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestVillageTradeBrowser(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
        registerServerReceiver(
                "c2s_cancel_village_trade_request",
                ForgePacketCodec::readCancelVillageTradeRequest,
                VillagerOrdinancePacketHandlers::handleCancelVillageTradeRequest
        );
        registerServerReceiver(
                "c2s_request_open_village_trade",
                ForgePacketCodec::readRequestOpenVillageTrade,
                (player, payload) -> VillagerOrdinancePacketHandlers.handleRequestOpenVillageTrade(player, payload, FabricVillagerOrdinanceNetworking::sendToPlayer)
        );
    }

    /**
     * Resolves the clientbound type from payload.packetId(), so an id missing from the S2C set
     * throws a NullPointerException before anything is sent. The body is the bytes produced by
     * ForgePacketCodec.encode, wrapped in a FabricPayload whose codec writes them out unchanged.
     */
    public static void sendToPlayer(ServerPlayer player, ServerToClientPayload payload) {
        CustomPacketPayload.Type<FabricVillagerOrdinancePayloadTypes.FabricPayload> payloadType =
                FabricVillagerOrdinancePayloadTypes.s2cType(payload.packetId());
        ServerPlayNetworking.send(
                player,
                new FabricVillagerOrdinancePayloadTypes.FabricPayload(payloadType, ForgePacketCodec.encode(payload))
        );
    }

    /**
     * Generic over the decoded type, so for each packet id the compiler checks that the decoder's
     * output type matches the handler's input type.
     */
    private static <T> void registerServerReceiver(String packetId, Decoder<T> decoder, ServerHandler<T> handler) {
        CustomPacketPayload.Type<FabricVillagerOrdinancePayloadTypes.FabricPayload> payloadType =
                FabricVillagerOrdinancePayloadTypes.c2sType(packetId);
        ServerPlayNetworking.registerGlobalReceiver(payloadType, (payload, context) -> {
            // Decodes from a copy of the received bytes. Only the copy's read position advances,
            // so the payload's own buffer keeps its reader index.
            T decodedPayload = decoder.decode(new FriendlyByteBuf(payload.buffer().copy()));
            handler.handle(context.player(), decodedPayload);
        });
    }

    /**
     * Reads one typed packet from the raw payload bytes; the ForgePacketCodec read methods fit
     * this shape.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(FriendlyByteBuf buffer);
    }

    /**
     * Receives the player taken from the networking context and the decoded packet.
     */
    @FunctionalInterface
    private interface ServerHandler<T> {
        void handle(ServerPlayer player, T payload);
    }
}
