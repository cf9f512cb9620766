/*
 * Sets up one Forge SimpleChannel for all of the mod's play-phase packets and exposes the two ways
 * to send on it. Each payload class is registered with a codec adapted from a ForgePacketCodec
 * write/read pair and a main-thread handler: serverbound handlers resolve the sending player and
 * hand off to VillagerOrdinancePacketHandlers, and clientbound ones feed the client controllers.
 * sendToPlayer and sendToServer are passed into those handlers as reply callbacks, so shared logic
 * can answer without touching Forge. The channel is created in the static initializer, so it
 * exists from the first use of this class onward.
 */
package art.arcane.pepsied.villagerordinance.forge.network;

import art.arcane.pepsied.villagerordinance.client.VillagerInspectorClientHooks;
import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.client.village.VillageTradeBrowserClientController;
import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SCancelVillageTradeRequestPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestDetrainPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestEmptyVillagerInventoryPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestNearestMatchRollbackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestVillageTradeBrowserPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStartAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStopAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CCycleStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2COpenVillagerInspectorPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPoiDebugStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPrepareMerchantOpenPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CStopReasonPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillageTradeBrowserStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillagerInfoStatePayload;

import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.network.simple.SimpleFlow;
import net.minecraftforge.network.simple.SimpleProtocol;

/**
 * Holds no instances; its only state is the static CHANNEL.
 */
public final class ForgeVillagerOrdinanceNetworking {
    /**
     * Compared by exact equality in acceptedVersions, so a client and a server that hold different
     * values refuse each other; a change to the packet list or to a codec layout needs a new value
     * here to keep mismatched builds from connecting.
     */
    private static final int PROTOCOL_VERSION = 7;
    /**
     * Initialized while the class loads, before any static method here runs, so every send and
     * every handler registration goes through this one instance.
     */
    private static final SimpleChannel CHANNEL = buildChannel();

    private ForgeVillagerOrdinanceNetworking() {
    }

    /**
     * Has an empty body; calling it loads and initializes the class, which builds and registers
     * CHANNEL, so call it during mod setup before the first packet is sent or arrives.
     */
    public static void register() {
    }

    private static SimpleChannel buildChannel() {
        // Channel id villager_ordinance:play. The accepted-versions check ignores the connection
        // status and admits only an exact PROTOCOL_VERSION match, and play() limits the
        // registrations below to the play phase.
        SimpleProtocol<RegistryFriendlyByteBuf, Object> playProtocol = ChannelBuilder.named(Identifier.fromNamespaceAndPath("villager_ordinance", "play"))
                .networkProtocolVersion(PROTOCOL_VERSION)
                .acceptedVersions((status, version) -> version == PROTOCOL_VERSION)
                .simpleChannel()
                .play();

        // The flow returned here is dropped; both directions register on the same protocol
        // builder, and build() on the clientbound flow produces the channel that carries both.
        registerServerbound(playProtocol.serverbound());
        return registerClientbound(playProtocol.clientbound()).build();
    }

    /**
     * Each addMain binds a payload class to its codec and to a handler that Forge runs on the main
     * thread. Registration order gives each message its index on the channel, so both sides must
     * run this same list in the same order. For instance, C2SStartAutoCyclePayload is the first
     * serverbound entry, so moving it below C2SStopAutoCyclePayload swaps the ids of both.
     */
    private static SimpleFlow<RegistryFriendlyByteBuf, Object> registerServerbound(SimpleFlow<RegistryFriendlyByteBuf, Object> flow) {
        return flow.addMain(
                        C2SStartAutoCyclePayload.class,
                        codec(ForgePacketCodec::writeStartAutoCycle, ForgePacketCodec::readStartAutoCycle),
                        (payload, context) -> {
                            // Throws rather than handing a null player to the shared handler.
                            ServerPlayer sender = requireSender(context);
                            // sendToPlayer is handed over as the reply path, so the shared handler
                            // can push state packets back to this player without depending on
                            // Forge.
                            VillagerOrdinancePacketHandlers.handleStartAutoCycle(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SStopAutoCyclePayload.class,
                        codec(ForgePacketCodec::writeStopAutoCycle, ForgePacketCodec::readStopAutoCycle),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleStopAutoCycle(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SUpdateConditionTreePayload.class,
                        codec(ForgePacketCodec::writeUpdateConditionTree, ForgePacketCodec::readUpdateConditionTree),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleUpdateConditionTree(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SUpdateViewPreferencesPayload.class,
                        codec(ForgePacketCodec::writeUpdateViewPreferences, ForgePacketCodec::readUpdateViewPreferences),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            // Unlike most handlers here, this one is given no reply callback, only
                            // the sender and the payload.
                            VillagerOrdinancePacketHandlers.handleUpdateViewPreferences(sender, payload);
                        }
                )
                .addMain(
                        C2SRequestManualRerollPayload.class,
                        codec(ForgePacketCodec::writeRequestManualReroll, ForgePacketCodec::readRequestManualReroll),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestManualReroll(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestNearestMatchRollbackPayload.class,
                        codec(ForgePacketCodec::writeRequestNearestMatchRollback, ForgePacketCodec::readRequestNearestMatchRollback),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestNearestMatchRollback(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestPickupVillagerPayload.class,
                        codec(ForgePacketCodec::writeRequestPickupVillager, ForgePacketCodec::readRequestPickupVillager),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestPickupVillager(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestEmptyVillagerInventoryPayload.class,
                        codec(ForgePacketCodec::writeRequestEmptyVillagerInventory, ForgePacketCodec::readRequestEmptyVillagerInventory),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestEmptyVillagerInventory(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestTakeVillagerInventoryStackPayload.class,
                        codec(ForgePacketCodec::writeRequestTakeVillagerInventoryStack, ForgePacketCodec::readRequestTakeVillagerInventoryStack),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestTakeVillagerInventoryStack(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestDetrainPayload.class,
                        codec(ForgePacketCodec::writeRequestDetrain, ForgePacketCodec::readRequestDetrain),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestDetrain(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestPoiActionPayload.class,
                        codec(ForgePacketCodec::writeRequestPoiAction, ForgePacketCodec::readRequestPoiAction),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestPoiAction(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SLocateVillagersByEnchantmentPayload.class,
                        codec(ForgePacketCodec::writeLocateVillagersByEnchantment, ForgePacketCodec::readLocateVillagersByEnchantment),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            // The locate result comes back as
                            // S2CLocateVillagersByEnchantmentPayload, which is registered in the
                            // clientbound list.
                            VillagerOrdinancePacketHandlers.handleLocateVillagersByEnchantment(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SRequestVillageTradeBrowserPayload.class,
                        codec(ForgePacketCodec::writeRequestVillageTradeBrowser, ForgePacketCodec::readRequestVillageTradeBrowser),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestVillageTradeBrowser(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                )
                .addMain(
                        C2SCancelVillageTradeRequestPayload.class,
                        codec(ForgePacketCodec::writeCancelVillageTradeRequest, ForgePacketCodec::readCancelVillageTradeRequest),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            // No reply callback is passed for a cancellation; the handler gets
                            // only the sender and the payload.
                            VillagerOrdinancePacketHandlers.handleCancelVillageTradeRequest(sender, payload);
                        }
                )
                .addMain(
                        C2SRequestOpenVillageTradePayload.class,
                        codec(ForgePacketCodec::writeRequestOpenVillageTrade, ForgePacketCodec::readRequestOpenVillageTrade),
                        (payload, context) -> {
                            ServerPlayer sender = requireSender(context);
                            VillagerOrdinancePacketHandlers.handleRequestOpenVillageTrade(sender, payload, ForgeVillagerOrdinanceNetworking::sendToPlayer);
                        }
                );
    }

    /**
     * Clientbound handlers ignore the context. Most go straight to
     * VillagerOrdinancePacketHandlers. The locate result goes directly to
     * VillagerLocateClientController. The inspector payload is converted by the shared handler and
     * then opened as a screen, with sendToServer as its outgoing path. The village trade browser
     * state is likewise converted before VillageTradeBrowserClientController applies it.
     */
    private static SimpleFlow<RegistryFriendlyByteBuf, Object> registerClientbound(SimpleFlow<RegistryFriendlyByteBuf, Object> flow) {
        return flow.addMain(
                        S2CTradeViewStatePayload.class,
                        codec(ForgePacketCodec::writeTradeViewState, ForgePacketCodec::readTradeViewState),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handleTradeViewState(payload)
                )
                .addMain(
                        S2CCycleStatePayload.class,
                        codec(ForgePacketCodec::writeCycleState, ForgePacketCodec::readCycleState),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handleCycleState(payload)
                )
                .addMain(
                        S2CStopReasonPayload.class,
                        codec(ForgePacketCodec::writeStopReason, ForgePacketCodec::readStopReason),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handleStopReason(payload)
                )
                .addMain(
                        S2CPoiDebugStatePayload.class,
                        codec(ForgePacketCodec::writePoiDebugState, ForgePacketCodec::readPoiDebugState),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handlePoiDebugState(payload)
                )
                .addMain(
                        S2CVillagerInfoStatePayload.class,
                        codec(ForgePacketCodec::writeVillagerInfoState, ForgePacketCodec::readVillagerInfoState),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handleVillagerInfoState(payload)
                )
                .addMain(
                        S2CLocateVillagersByEnchantmentPayload.class,
                        codec(ForgePacketCodec::writeLocateVillagersByEnchantmentResult, ForgePacketCodec::readLocateVillagersByEnchantmentResult),
                        (payload, context) -> VillagerLocateClientController.applyLocateResult(payload)
                )
                .addMain(
                        S2COpenVillagerInspectorPayload.class,
                        codec(ForgePacketCodec::writeOpenVillagerInspector, ForgePacketCodec::readOpenVillagerInspector),
                        (payload, context) -> VillagerInspectorClientHooks.openInspector(
                                Minecraft.getInstance(),
                                VillagerOrdinancePacketHandlers.handleOpenVillagerInspector(payload),
                                ForgeVillagerOrdinanceNetworking::sendToServer
                        )
                )
                .addMain(
                        S2CPrepareMerchantOpenPayload.class,
                        codec(ForgePacketCodec::writePrepareMerchantOpen, ForgePacketCodec::readPrepareMerchantOpen),
                        (payload, context) -> VillagerOrdinancePacketHandlers.handlePrepareMerchantOpen(payload)
                )
                .addMain(
                        S2CVillageTradeBrowserStatePayload.class,
                        codec(ForgePacketCodec::writeVillageTradeBrowserState, ForgePacketCodec::readVillageTradeBrowserState),
                        (payload, context) -> VillageTradeBrowserClientController.applyState(VillagerOrdinancePacketHandlers.handleVillageTradeBrowserState(payload))
                );
    }

    /**
     * Targets the single server connection, so it only has a connection to send on from the client
     * side; it is passed as a callback to the inspector screen so that the screen's actions reach
     * the server.
     */
    public static void sendToServer(ClientToServerPayload payload) {
        // noArg because there is only one server to send to.
        CHANNEL.send(payload, PacketDistributor.SERVER.noArg());
    }

    /**
     * Sends to one player's connection; it serves as the reply callback for serverbound handlers,
     * which is why its shape matches a (player, payload) consumer.
     */
    public static void sendToPlayer(ServerPlayer player, ServerToClientPayload payload) {
        CHANNEL.send(payload, PacketDistributor.PLAYER.with(player));
    }

    /**
     * Adapts a FriendlyByteBuf writer and reader into the StreamCodec shape that Forge expects.
     * RegistryFriendlyByteBuf extends FriendlyByteBuf, so the buffer is passed through unchanged
     * and the codecs see it only as a FriendlyByteBuf. The writer's argument order (buffer,
     * payload) matches encode's, so the method references line up without wrapping.
     */
    private static <T> StreamCodec<RegistryFriendlyByteBuf, T> codec(BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        // Typed to RegistryFriendlyByteBuf because that is the buffer type of the play protocol
        // built above.
        return new StreamCodec<>() {
            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                // The reader must consume exactly what its paired writer produced, since both ends
                // see only raw bytes.
                return reader.apply(buffer);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T payload) {
                writer.accept(buffer, payload);
            }
        };
    }

    /**
     * getSender yields the player only for packets received on the server; a null here means a
     * serverbound message reached its handler without a player, and the exception stops the
     * handler before the shared logic is called.
     */
    private static ServerPlayer requireSender(CustomPayloadEvent.Context context) {
        ServerPlayer sender = context.getSender();
        if (sender == null) {
            throw new IllegalStateException("Server packet arrived without a sender");
        }
        return sender;
    }
}
