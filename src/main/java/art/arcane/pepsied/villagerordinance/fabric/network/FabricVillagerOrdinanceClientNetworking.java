/*
 * Client side of the mod's Fabric networking. registerClientReceivers first ensures the payload
 * types exist, then binds each server-to-client packet id to a ForgePacketCodec reader and a
 * handler. Each received buffer is copied and decoded where the packet arrives, and the handler is
 * queued onto the client thread. sendToServer works the other way: it looks up the
 * client-to-server type from the payload's packet id and wraps the encoded bytes.
 */
package art.arcane.pepsied.villagerordinance.fabric.network;

import art.arcane.pepsied.villagerordinance.client.VillagerInspectorClientHooks;
import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.client.village.VillageTradeBrowserClientController;
import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class FabricVillagerOrdinanceClientNetworking {
    private FabricVillagerOrdinanceClientNetworking() {
    }

    public static void registerClientReceivers() {
        // Must come before the s2cType lookups below, which read the registered types.
        FabricVillagerOrdinancePayloadTypes.ensureRegistered();

        // Each id string selects the s2c type registered under that id. The reader and handler
        // pair for an id must agree on the payload type T.
        registerClientReceiver("s2c_trade_view_state", ForgePacketCodec::readTradeViewState, VillagerOrdinancePacketHandlers::handleTradeViewState);
        registerClientReceiver("s2c_cycle_state", ForgePacketCodec::readCycleState, VillagerOrdinancePacketHandlers::handleCycleState);
        registerClientReceiver("s2c_stop_reason", ForgePacketCodec::readStopReason, VillagerOrdinancePacketHandlers::handleStopReason);
        registerClientReceiver("s2c_poi_debug_state", ForgePacketCodec::readPoiDebugState, VillagerOrdinancePacketHandlers::handlePoiDebugState);
        registerClientReceiver("s2c_villager_info_state", ForgePacketCodec::readVillagerInfoState, VillagerOrdinancePacketHandlers::handleVillagerInfoState);
        registerClientReceiver("s2c_locate_villagers_by_enchantment", ForgePacketCodec::readLocateVillagersByEnchantmentResult, VillagerLocateClientController::applyLocateResult);
        // The inspector packet is first run through the shared handler, whose result opens the
        // client inspector. sendToServer is passed in as the callback the inspector uses for
        // outgoing packets.
        registerClientReceiver("s2c_open_villager_inspector", ForgePacketCodec::readOpenVillagerInspector, payload -> VillagerInspectorClientHooks.openInspector(
                Minecraft.getInstance(),
                VillagerOrdinancePacketHandlers.handleOpenVillagerInspector(payload),
                FabricVillagerOrdinanceClientNetworking::sendToServer
        ));
        registerClientReceiver("s2c_prepare_merchant_open", ForgePacketCodec::readPrepareMerchantOpen, VillagerOrdinancePacketHandlers::handlePrepareMerchantOpen);
        // The shared handler converts the decoded browser state before the client controller
        // applies it.
        registerClientReceiver(
                "s2c_village_trade_browser_state",
                ForgePacketCodec::readVillageTradeBrowserState,
                payload -> VillageTradeBrowserClientController.applyState(
                        VillagerOrdinancePacketHandlers.handleVillageTradeBrowserState(payload)
                )
        );
    }

    public static void sendToServer(ClientToServerPayload payload) {
        // The type is keyed by payload.packetId(), so the id must already be registered as a c2s
        // type.
        CustomPacketPayload.Type<FabricVillagerOrdinancePayloadTypes.FabricPayload> payloadType = FabricVillagerOrdinancePayloadTypes.c2sType(payload.packetId());
        ClientPlayNetworking.send(new FabricVillagerOrdinancePayloadTypes.FabricPayload(payloadType, ForgePacketCodec.encode(payload)));
    }

    /**
     * T ties the decoder's output to the handler's input, so a mismatched pair fails to compile.
     */
    private static <T> void registerClientReceiver(String packetId, Decoder<T> decoder, ClientHandler<T> handler) {
        CustomPacketPayload.Type<FabricVillagerOrdinancePayloadTypes.FabricPayload> payloadType = FabricVillagerOrdinancePayloadTypes.s2cType(packetId);
        ClientPlayNetworking.registerGlobalReceiver(payloadType, (payload, context) -> {
            // Decode from a copy on the network thread, then handle on the client thread
            T decodedPayload = decoder.decode(new FriendlyByteBuf(payload.buffer().copy()));
            // Only the decoded value crosses to the client thread, through
            // context.client().execute.
            context.client().execute(() -> handler.handle(decodedPayload));
        });
    }

    /**
     * Matches the ForgePacketCodec read method references: it reads one typed payload from a
     * buffer.
     */
    @FunctionalInterface
    private interface Decoder<T> {
        T decode(FriendlyByteBuf buffer);
    }

    /**
     * Receives the decoded payload on the client thread.
     */
    @FunctionalInterface
    private interface ClientHandler<T> {
        void handle(T payload);
    }
}
