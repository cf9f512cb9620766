/*
 * Creates and registers a raw-byte payload type for each of the mod's packet ids, in both
 * directions, and keeps them in id-keyed maps for lookup. ensureRegistered does the registration
 * once. The c2sType and s2cType lookups call it first, so any lookup triggers registration if it
 * has not happened yet. Every type uses a codec that passes the payload's bytes through unchanged,
 * which leaves the packet layout to the shared codec used by the networking class.
 */
package art.arcane.pepsied.villagerordinance.fabric.network;

import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

final class FabricVillagerOrdinancePayloadTypes {
    /**
     * Insertion-ordered maps from packet id to type. They are filled only inside ensureRegistered
     * and are then read by the lookups.
     */
    private static final Map<String, CustomPacketPayload.Type<FabricPayload>> C2S_TYPES = new LinkedHashMap<>();
    private static final Map<String, CustomPacketPayload.Type<FabricPayload>> S2C_TYPES = new LinkedHashMap<>();
    /**
     * Set only after every type is registered. The synchronized method checks it, so a later call
     * returns without registering any type a second time.
     */
    private static boolean registered;

    private FabricVillagerOrdinancePayloadTypes() {
    }

    static synchronized void ensureRegistered() {
        if (registered) {
            return;
        }
        registerC2SType("c2s_start_auto_cycle");
        registerC2SType("c2s_stop_auto_cycle");
        registerC2SType("c2s_update_condition_tree");
        registerC2SType("c2s_update_view_preferences");
        registerC2SType("c2s_request_manual_reroll");
        registerC2SType("c2s_request_nearest_match_rollback");
        registerC2SType("c2s_request_pickup_villager");
        registerC2SType("c2s_request_empty_villager_inventory");
        registerC2SType("c2s_request_take_villager_inventory_stack");
        registerC2SType("c2s_request_detrain");
        registerC2SType("c2s_request_poi_action");
        registerC2SType("c2s_locate_villagers_by_enchantment");
        registerC2SType("c2s_request_village_trade_browser");
        registerC2SType("c2s_cancel_village_trade_request");
        registerC2SType("c2s_request_open_village_trade");

        registerS2CType("s2c_trade_view_state");
        registerS2CType("s2c_cycle_state");
        registerS2CType("s2c_stop_reason");
        registerS2CType("s2c_poi_debug_state");
        registerS2CType("s2c_villager_info_state");
        registerS2CType("s2c_open_villager_inspector");
        registerS2CType("s2c_prepare_merchant_open");
        registerS2CType("s2c_locate_villagers_by_enchantment");
        registerS2CType("s2c_village_trade_browser_state");
        registered = true;
    }

    static CustomPacketPayload.Type<FabricPayload> c2sType(String packetId) {
        ensureRegistered();
        // An id absent from the map yields a NullPointerException whose message names the id,
        // instead of a null type being handed to Fabric.
        return Objects.requireNonNull(C2S_TYPES.get(packetId), () -> "Unregistered C2S payload type: " + packetId);
    }

    static CustomPacketPayload.Type<FabricPayload> s2cType(String packetId) {
        ensureRegistered();
        return Objects.requireNonNull(S2C_TYPES.get(packetId), () -> "Unregistered S2C payload type: " + packetId);
    }

    private static void registerC2SType(String packetId) {
        CustomPacketPayload.Type<FabricPayload> payloadType = createType(packetId);
        // Client-to-server types go to the serverbound registry, while registerS2CType uses the
        // clientbound one; the same codec shape serves both.
        PayloadTypeRegistry.serverboundPlay().register(payloadType, payloadCodec(payloadType));
        C2S_TYPES.put(packetId, payloadType);
    }

    private static void registerS2CType(String packetId) {
        CustomPacketPayload.Type<FabricPayload> payloadType = createType(packetId);
        PayloadTypeRegistry.clientboundPlay().register(payloadType, payloadCodec(payloadType));
        S2C_TYPES.put(packetId, payloadType);
    }

    private static CustomPacketPayload.Type<FabricPayload> createType(String packetId) {
        // Each id becomes the path under the villager_ordinance namespace, so c2s_request_detrain
        // maps to villager_ordinance:c2s_request_detrain.
        return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("villager_ordinance", packetId));
    }

    private static StreamCodec<RegistryFriendlyByteBuf, FabricPayload> payloadCodec(CustomPacketPayload.Type<FabricPayload> type) {
        // The encoder writes a copy of the stored bytes, so writing never moves the stored
        // buffer's reader index. Sending the same payload twice therefore still writes every byte.
        return CustomPacketPayload.codec(
                (payload, buffer) -> buffer.writeBytes(payload.buffer().copy()),
                buffer -> {
                    // The decoder takes every remaining readable byte as the body, with no length
                    // prefix. For 12 readable bytes it allocates a 12-byte unpooled buffer and
                    // copies all 12, which leaves the incoming buffer fully read.
                    int readableBytes = buffer.readableBytes();
                    FriendlyByteBuf payloadBuffer = new FriendlyByteBuf(Unpooled.buffer(readableBytes));
                    payloadBuffer.writeBytes(buffer, readableBytes);
                    return new FabricPayload(type, payloadBuffer);
                }
        );
    }

    /**
     * Carries its own type, so type() answers per packet id while one record class serves every
     * id; the buffer holds only the encoded body.
     */
    record FabricPayload(
            CustomPacketPayload.Type<FabricPayload> type,
            FriendlyByteBuf buffer
    ) implements CustomPacketPayload {
    }
}
