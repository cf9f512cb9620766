/*
 * Converts the mod's network payloads to and from Minecraft's FriendlyByteBuf as a flat run of
 * primitive fields with no tags or field names, so each write method and its read partner must
 * touch the same fields in the same order. Each public write/read pair handles one payload and
 * passes shared models to private helpers. Those helpers nest: a trade view holds a villager
 * target and offers, and an offer holds meta, three item stacks and enchantments. The two encode
 * overloads choose a write method by the payload's runtime class and return a new buffer, while
 * decoding means calling the read method for the type the receiver already expects. Lists travel
 * as an int count followed by the elements, nullable parts as a presence boolean followed by the
 * part, and enums as their constant name.
 */
package art.arcane.pepsied.villagerordinance.forge.network;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.ServerToClientPayload;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserEntry;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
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
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;

public final class ForgePacketCodec {
    /**
     * The private constructor stops anyone from creating an instance, since every member is
     * static.
     */
    private ForgePacketCodec() {
    }

    /**
     * Wire order is target, condition tree, settings, then the resume flag. readStartAutoCycle
     * reads them in exactly this order, so a new field must go in at the same position in both
     * methods.
     */
    public static void writeStartAutoCycle(FriendlyByteBuf buffer, C2SStartAutoCyclePayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        writeConditionTreePayload(buffer, payload.conditionTree());
        writeCycleSettings(buffer, payload.cycleSettings());
        buffer.writeBoolean(payload.resumeFromLastStop());
    }

    public static C2SStartAutoCyclePayload readStartAutoCycle(FriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so the inline reads consume the
        // buffer in the order they are listed. Swapping two arguments would shift every later
        // field and misread the rest of the stream; the other inline readers in this class rely on
        // the same rule.
        return new C2SStartAutoCyclePayload(
            readVillagerTarget(buffer),
            readConditionTreePayload(buffer),
            readCycleSettings(buffer),
            buffer.readBoolean()
        );
    }

    /**
     * The body is only the villager target, about 52 bytes for a villager in minecraft:overworld
     * (see writeVillagerTarget).
     */
    public static void writeStopAutoCycle(FriendlyByteBuf buffer, C2SStopAutoCyclePayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static C2SStopAutoCyclePayload readStopAutoCycle(FriendlyByteBuf buffer) {
        return new C2SStopAutoCyclePayload(readVillagerTarget(buffer));
    }

    public static void writeUpdateConditionTree(FriendlyByteBuf buffer, C2SUpdateConditionTreePayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        writeConditionTreePayload(buffer, payload.conditionTree());
    }

    public static C2SUpdateConditionTreePayload readUpdateConditionTree(FriendlyByteBuf buffer) {
        return new C2SUpdateConditionTreePayload(
            readVillagerTarget(buffer),
            readConditionTreePayload(buffer)
        );
    }

    public static void writeUpdateViewPreferences(FriendlyByteBuf buffer, C2SUpdateViewPreferencesPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The four flags take one byte each and go in the order overlay, info, POI, inspection.
        // The reader recovers which byte is which only from this position.
        buffer.writeBoolean(payload.overlayVisible());
        buffer.writeBoolean(payload.infoVisible());
        buffer.writeBoolean(payload.poiVisible());
        buffer.writeBoolean(payload.inspectionActive());
    }

    public static C2SUpdateViewPreferencesPayload readUpdateViewPreferences(FriendlyByteBuf buffer) {
        // The four readBoolean calls map by position to overlayVisible, infoVisible, poiVisible
        // and inspectionActive, matching the writer's order.
        return new C2SUpdateViewPreferencesPayload(
            readVillagerTarget(buffer),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }

    /**
     * Detrain, manual reroll, pickup, empty inventory, stop and open-inspector bodies are
     * byte-for-byte alike, since each is just a target. The bytes cannot tell them apart, so the
     * packet type has to be known outside the body before the matching reader is called.
     */
    public static void writeRequestDetrain(FriendlyByteBuf buffer, C2SRequestDetrainPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static C2SRequestDetrainPayload readRequestDetrain(FriendlyByteBuf buffer) {
        return new C2SRequestDetrainPayload(readVillagerTarget(buffer));
    }

    public static void writeRequestManualReroll(FriendlyByteBuf buffer, C2SRequestManualRerollPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static C2SRequestManualRerollPayload readRequestManualReroll(FriendlyByteBuf buffer) {
        return new C2SRequestManualRerollPayload(readVillagerTarget(buffer));
    }

    public static void writeRequestNearestMatchRollback(FriendlyByteBuf buffer, C2SRequestNearestMatchRollbackPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        writeConditionTreePayload(buffer, payload.conditionTree());
        // The clear flag comes after the variable-length condition tree strings, so the reader
        // reaches it only after both strings are fully consumed.
        buffer.writeBoolean(payload.clearRequested());
    }

    public static C2SRequestNearestMatchRollbackPayload readRequestNearestMatchRollback(FriendlyByteBuf buffer) {
        return new C2SRequestNearestMatchRollbackPayload(
            readVillagerTarget(buffer),
            readConditionTreePayload(buffer),
            buffer.readBoolean()
        );
    }

    public static void writeRequestPickupVillager(FriendlyByteBuf buffer, C2SRequestPickupVillagerPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static C2SRequestPickupVillagerPayload readRequestPickupVillager(FriendlyByteBuf buffer) {
        return new C2SRequestPickupVillagerPayload(readVillagerTarget(buffer));
    }

    public static void writeRequestEmptyVillagerInventory(FriendlyByteBuf buffer, C2SRequestEmptyVillagerInventoryPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static C2SRequestEmptyVillagerInventoryPayload readRequestEmptyVillagerInventory(FriendlyByteBuf buffer) {
        return new C2SRequestEmptyVillagerInventoryPayload(readVillagerTarget(buffer));
    }

    public static void writeRequestTakeVillagerInventoryStack(FriendlyByteBuf buffer, C2SRequestTakeVillagerInventoryStackPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The slot index goes out as a raw 4-byte int with no range check here, so any int,
        // including a negative one, arrives unchanged.
        buffer.writeInt(payload.slotIndex());
    }

    public static C2SRequestTakeVillagerInventoryStackPayload readRequestTakeVillagerInventoryStack(FriendlyByteBuf buffer) {
        return new C2SRequestTakeVillagerInventoryStackPayload(
            readVillagerTarget(buffer),
            buffer.readInt()
        );
    }

    public static void writeRequestPoiAction(FriendlyByteBuf buffer, C2SRequestPoiActionPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The action travels as its enum constant name. readRequestPoiAction resolves it with
        // valueOf, which throws IllegalArgumentException for a name the receiving PoiAction lacks,
        // so both sides need the same constant names.
        buffer.writeUtf(payload.action().name());
    }

    public static C2SRequestPoiActionPayload readRequestPoiAction(FriendlyByteBuf buffer) {
        // valueOf matches the exact, case-sensitive constant name written by the sender.
        return new C2SRequestPoiActionPayload(
            readVillagerTarget(buffer),
            PoiDebugState.PoiAction.valueOf(buffer.readUtf())
        );
    }

    public static void writeLocateVillagersByEnchantment(FriendlyByteBuf buffer, C2SLocateVillagersByEnchantmentPayload payload) {
        // No villager target here: the body is the query type name, the query id string, the
        // radius int and the request id long, in that order.
        buffer.writeUtf(payload.queryType().name());
        buffer.writeUtf(payload.queryId());
        buffer.writeInt(payload.radius());
        buffer.writeLong(payload.requestId());
    }

    public static C2SLocateVillagersByEnchantmentPayload readLocateVillagersByEnchantment(FriendlyByteBuf buffer) {
        // Arguments are read in order: type name, query id, radius, then request id.
        return new C2SLocateVillagersByEnchantmentPayload(
            VillagerLocateQueryType.valueOf(buffer.readUtf()),
            buffer.readUtf(),
            buffer.readInt(),
            buffer.readLong()
        );
    }

    public static void writeRequestVillageTradeBrowser(FriendlyByteBuf buffer, C2SRequestVillageTradeBrowserPayload payload) {
        // Fixed 12-byte body: 4 bytes of radius followed by 8 bytes of request id.
        buffer.writeInt(payload.radius());
        buffer.writeLong(payload.requestId());
    }

    public static C2SRequestVillageTradeBrowserPayload readRequestVillageTradeBrowser(FriendlyByteBuf buffer) {
        return new C2SRequestVillageTradeBrowserPayload(
            buffer.readInt(),
            buffer.readLong()
        );
    }

    /**
     * Writes nothing and ignores the payload argument, so the encoded body is zero bytes long.
     */
    public static void writeCancelVillageTradeRequest(FriendlyByteBuf buffer, C2SCancelVillageTradeRequestPayload payload) {
    }

    public static C2SCancelVillageTradeRequestPayload readCancelVillageTradeRequest(FriendlyByteBuf buffer) {
        // Reads no bytes, and each decode returns a new empty payload instance.
        return new C2SCancelVillageTradeRequestPayload();
    }

    public static void writeRequestOpenVillageTrade(FriendlyByteBuf buffer, C2SRequestOpenVillageTradePayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The radius follows the target, so the reader has to consume the whole variable-length
        // target first.
        buffer.writeInt(payload.radius());
    }

    public static C2SRequestOpenVillageTradePayload readRequestOpenVillageTrade(FriendlyByteBuf buffer) {
        return new C2SRequestOpenVillageTradePayload(
            readVillagerTarget(buffer),
            buffer.readInt()
        );
    }

    public static void writeTradeViewState(FriendlyByteBuf buffer, S2CTradeViewStatePayload payload) {
        // The server-to-client wrappers pass their model to a private helper. The model layout
        // then lives in one place, whether it is sent alone or nested.
        writeTradeViewStateModel(buffer, payload.tradeViewState());
    }

    public static S2CTradeViewStatePayload readTradeViewState(FriendlyByteBuf buffer) {
        return new S2CTradeViewStatePayload(readTradeViewStateModel(buffer));
    }

    public static void writeCycleState(FriendlyByteBuf buffer, S2CCycleStatePayload payload) {
        writeCycleViewState(buffer, payload.cycleViewState());
    }

    public static S2CCycleStatePayload readCycleState(FriendlyByteBuf buffer) {
        return new S2CCycleStatePayload(readCycleViewState(buffer));
    }

    public static void writeStopReason(FriendlyByteBuf buffer, S2CStopReasonPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The stop state uses the same layout as the optional last stop inside a cycle view state,
        // so both share writeCycleStopState.
        writeCycleStopState(buffer, payload.stopState());
    }

    public static S2CStopReasonPayload readStopReason(FriendlyByteBuf buffer) {
        return new S2CStopReasonPayload(
            readVillagerTarget(buffer),
            readCycleStopState(buffer)
        );
    }

    public static void writePoiDebugState(FriendlyByteBuf buffer, S2CPoiDebugStatePayload payload) {
        writePoiDebugStateModel(buffer, payload.poiDebugState());
    }

    public static S2CPoiDebugStatePayload readPoiDebugState(FriendlyByteBuf buffer) {
        return new S2CPoiDebugStatePayload(readPoiDebugStateModel(buffer));
    }

    public static void writeVillagerInfoState(FriendlyByteBuf buffer, S2CVillagerInfoStatePayload payload) {
        writeVillagerInfoStateModel(buffer, payload.villagerInfoState());
    }

    public static S2CVillagerInfoStatePayload readVillagerInfoState(FriendlyByteBuf buffer) {
        return new S2CVillagerInfoStatePayload(readVillagerInfoStateModel(buffer));
    }

    public static void writeOpenVillagerInspector(FriendlyByteBuf buffer, S2COpenVillagerInspectorPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
    }

    public static S2COpenVillagerInspectorPayload readOpenVillagerInspector(FriendlyByteBuf buffer) {
        return new S2COpenVillagerInspectorPayload(readVillagerTarget(buffer));
    }

    public static void writePrepareMerchantOpen(FriendlyByteBuf buffer, S2CPrepareMerchantOpenPayload payload) {
        writeVillagerTarget(buffer, payload.villager());
        // The container id int comes before the bypass flag, and the reader takes them in that
        // order after the target.
        buffer.writeInt(payload.containerId());
        buffer.writeBoolean(payload.remoteValidityBypass());
    }

    public static S2CPrepareMerchantOpenPayload readPrepareMerchantOpen(FriendlyByteBuf buffer) {
        return new S2CPrepareMerchantOpenPayload(
            readVillagerTarget(buffer),
            buffer.readInt(),
            buffer.readBoolean()
        );
    }

    public static void writeLocateVillagersByEnchantmentResult(FriendlyByteBuf buffer, S2CLocateVillagersByEnchantmentPayload payload) {
        buffer.writeUtf(payload.queryType().name());
        buffer.writeUtf(payload.queryId());
        buffer.writeLong(payload.requestId());
        buffer.writeBoolean(payload.allowed());
        // The size is written before the elements so the reader can size its list and loop. An
        // empty list writes only the count 0. Two overworld villagers add 4 + 2 × 52 = 108 bytes
        // after the header fields.
        buffer.writeInt(payload.matchingVillagers().size());
        for (VillagerTarget villager : payload.matchingVillagers()) {
            writeVillagerTarget(buffer, villager);
        }
    }

    public static S2CLocateVillagersByEnchantmentPayload readLocateVillagersByEnchantmentResult(FriendlyByteBuf buffer) {
        // Locals are used here rather than inline arguments because the villager loop has to run
        // between reading the header and calling the constructor.
        VillagerLocateQueryType queryType = VillagerLocateQueryType.valueOf(buffer.readUtf());
        String queryId = buffer.readUtf();
        long requestId = buffer.readLong();
        boolean allowed = buffer.readBoolean();
        int villagerCount = buffer.readInt();
        // The count sizes the list up front. A negative count makes the ArrayList constructor
        // throw IllegalArgumentException, and a count larger than the data left makes a later read
        // fail once the buffer runs out of readable bytes.
        List<VillagerTarget> matchingVillagers = new ArrayList<>(villagerCount);
        for (int index = 0; index < villagerCount; index++) {
            matchingVillagers.add(readVillagerTarget(buffer));
        }

        return new S2CLocateVillagersByEnchantmentPayload(queryType, queryId, requestId, allowed, matchingVillagers);
    }

    public static void writeVillageTradeBrowserState(FriendlyByteBuf buffer, S2CVillageTradeBrowserStatePayload payload) {
        writeVillageTradeBrowserStateModel(buffer, payload.state());
    }

    public static S2CVillageTradeBrowserStatePayload readVillageTradeBrowserState(FriendlyByteBuf buffer) {
        return new S2CVillageTradeBrowserStatePayload(readVillageTradeBrowserStateModel(buffer));
    }

    /**
     * Writes a client-to-server payload into a new buffer through the write method of its class,
     * for loaders that carry every packet as opaque bytes. The buffer's reader index is 0.
     */
    public static FriendlyByteBuf encode(ClientToServerPayload payload) {
        // Unpooled.buffer() gives a heap buffer that grows as fields are written, so no size has
        // to be worked out in advance.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        // Each branch binds the narrowed payload and passes it to the write method of that exact
        // type. A payload class reaching none of them gets no bytes at all, because the else
        // throws.
        if (payload instanceof C2SStartAutoCyclePayload startAutoCycle) {
            writeStartAutoCycle(buffer, startAutoCycle);
        } else if (payload instanceof C2SStopAutoCyclePayload stopAutoCycle) {
            writeStopAutoCycle(buffer, stopAutoCycle);
        } else if (payload instanceof C2SUpdateConditionTreePayload updateConditionTree) {
            writeUpdateConditionTree(buffer, updateConditionTree);
        } else if (payload instanceof C2SUpdateViewPreferencesPayload updateViewPreferences) {
            writeUpdateViewPreferences(buffer, updateViewPreferences);
        } else if (payload instanceof C2SRequestManualRerollPayload requestManualReroll) {
            writeRequestManualReroll(buffer, requestManualReroll);
        } else if (payload instanceof C2SRequestNearestMatchRollbackPayload requestNearestMatchRollback) {
            writeRequestNearestMatchRollback(buffer, requestNearestMatchRollback);
        } else if (payload instanceof C2SRequestPickupVillagerPayload requestPickupVillager) {
            writeRequestPickupVillager(buffer, requestPickupVillager);
        } else if (payload instanceof C2SRequestEmptyVillagerInventoryPayload requestEmptyVillagerInventory) {
            writeRequestEmptyVillagerInventory(buffer, requestEmptyVillagerInventory);
        } else if (payload instanceof C2SRequestTakeVillagerInventoryStackPayload requestTakeVillagerInventoryStack) {
            writeRequestTakeVillagerInventoryStack(buffer, requestTakeVillagerInventoryStack);
        } else if (payload instanceof C2SRequestDetrainPayload requestDetrain) {
            writeRequestDetrain(buffer, requestDetrain);
        } else if (payload instanceof C2SRequestPoiActionPayload requestPoiAction) {
            writeRequestPoiAction(buffer, requestPoiAction);
        } else if (payload instanceof C2SLocateVillagersByEnchantmentPayload locateVillagers) {
            writeLocateVillagersByEnchantment(buffer, locateVillagers);
        } else if (payload instanceof C2SRequestVillageTradeBrowserPayload requestVillageTradeBrowser) {
            writeRequestVillageTradeBrowser(buffer, requestVillageTradeBrowser);
        } else if (payload instanceof C2SCancelVillageTradeRequestPayload cancelVillageTradeRequest) {
            writeCancelVillageTradeRequest(buffer, cancelVillageTradeRequest);
        } else if (payload instanceof C2SRequestOpenVillageTradePayload requestOpenVillageTrade) {
            writeRequestOpenVillageTrade(buffer, requestOpenVillageTrade);
        } else {
            // Fails at once instead of returning an empty buffer. A new client-to-server payload
            // therefore needs a write/read pair and a branch here.
            throw new IllegalArgumentException("Unknown client-to-server payload: " + payload);
        }
        // The buffer is returned without copying, and its readable bytes are exactly what the
        // chosen write method produced.
        return buffer;
    }

    /**
     * Writes a server-to-client payload into a new buffer through the write method of its class.
     * The buffer's reader index is 0.
     */
    public static FriendlyByteBuf encode(ServerToClientPayload payload) {
        // Same scheme as the client-to-server overload, but it dispatches over server-to-client
        // payload classes.
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        if (payload instanceof S2CTradeViewStatePayload tradeViewState) {
            writeTradeViewState(buffer, tradeViewState);
        } else if (payload instanceof S2CCycleStatePayload cycleState) {
            writeCycleState(buffer, cycleState);
        } else if (payload instanceof S2CStopReasonPayload stopReason) {
            writeStopReason(buffer, stopReason);
        } else if (payload instanceof S2CPoiDebugStatePayload poiDebugState) {
            writePoiDebugState(buffer, poiDebugState);
        } else if (payload instanceof S2CVillagerInfoStatePayload villagerInfoState) {
            writeVillagerInfoState(buffer, villagerInfoState);
        } else if (payload instanceof S2COpenVillagerInspectorPayload openVillagerInspector) {
            writeOpenVillagerInspector(buffer, openVillagerInspector);
        } else if (payload instanceof S2CPrepareMerchantOpenPayload prepareMerchantOpen) {
            writePrepareMerchantOpen(buffer, prepareMerchantOpen);
        } else if (payload instanceof S2CLocateVillagersByEnchantmentPayload locateResult) {
            writeLocateVillagersByEnchantmentResult(buffer, locateResult);
        } else if (payload instanceof S2CVillageTradeBrowserStatePayload villageTradeBrowserState) {
            writeVillageTradeBrowserState(buffer, villageTradeBrowserState);
        } else {
            // Unmatched server-to-client payloads throw in the same way, so they never produce a
            // partial or empty packet.
            throw new IllegalArgumentException("Unknown server-to-client payload: " + payload);
        }
        return buffer;
    }

    private static void writeVillagerTarget(FriendlyByteBuf buffer, VillagerTarget villager) {
        // The layout is UUID (two longs, 16 bytes), entity id (4), dimension string (VarInt length
        // plus UTF-8 bytes), then x, y, z (12). For "minecraft:overworld", 19 ASCII characters,
        // that is 16 + 4 + 1 + 19 + 12 = 52 bytes. Many payloads nest this, so changing it shifts
        // every packet that carries a target.
        buffer.writeUUID(villager.villagerUuid());
        buffer.writeInt(villager.entityId());
        buffer.writeUtf(villager.worldPosition().dimensionId());
        buffer.writeInt(villager.worldPosition().x());
        buffer.writeInt(villager.worldPosition().y());
        buffer.writeInt(villager.worldPosition().z());
    }

    private static VillagerTarget readVillagerTarget(FriendlyByteBuf buffer) {
        // The nested WorldPosition is built inline. Left-to-right evaluation reads the dimension
        // string before x, y and z, as the writer laid them out.
        return new VillagerTarget(
            buffer.readUUID(),
            buffer.readInt(),
            new VillagerTarget.WorldPosition(
                buffer.readUtf(),
                buffer.readInt(),
                buffer.readInt(),
                buffer.readInt()
            )
        );
    }

    private static void writeConditionTreePayload(FriendlyByteBuf buffer, ConditionTreePayload payload) {
        // Both parts are opaque strings here, format version first and then the serialized tree.
        // The codec passes them through without parsing.
        buffer.writeUtf(payload.formatVersion());
        buffer.writeUtf(payload.serializedTree());
    }

    private static ConditionTreePayload readConditionTreePayload(FriendlyByteBuf buffer) {
        return new ConditionTreePayload(
            buffer.readUtf(),
            buffer.readUtf()
        );
    }

    private static void writeCycleSettings(FriendlyByteBuf buffer, CycleSettings settings) {
        // Fixed 16-byte block: tick delay int, max rerolls int, then max duration as a long.
        buffer.writeInt(settings.tickDelay());
        buffer.writeInt(settings.maxRerolls());
        buffer.writeLong(settings.maxDurationTicks());
    }

    private static CycleSettings readCycleSettings(FriendlyByteBuf buffer) {
        return new CycleSettings(
            buffer.readInt(),
            buffer.readInt(),
            buffer.readLong()
        );
    }

    private static void writeTradeViewStateModel(FriendlyByteBuf buffer, TradeViewState tradeViewState) {
        writeVillagerTarget(buffer, tradeViewState.villager());
        // The offer count comes right after the target, and each offer is then written in full by
        // writeOfferSnapshot.
        buffer.writeInt(tradeViewState.offers().size());
        for (OfferSnapshot offer : tradeViewState.offers()) {
            writeOfferSnapshot(buffer, offer);
        }

        // The unlocked count is sent as its own int, apart from the list size. The codec does not
        // relate the two values.
        buffer.writeInt(tradeViewState.unlockedOfferCount());
        buffer.writeBoolean(tradeViewState.lockedTradeVisibilityAllowed());
        buffer.writeBoolean(tradeViewState.managementActionEnabled());
        buffer.writeBoolean(tradeViewState.pickupActionEnabled());
    }

    private static TradeViewState readTradeViewStateModel(FriendlyByteBuf buffer) {
        VillagerTarget villager = readVillagerTarget(buffer);
        int offerCount = buffer.readInt();
        List<OfferSnapshot> offers = new ArrayList<>(offerCount);
        for (int index = 0; index < offerCount; index++) {
            offers.add(readOfferSnapshot(buffer));
        }

        // The four trailing inline reads run only after the offer loop above has consumed every
        // offer, which matches the writer putting these fields last.
        return new TradeViewState(
            villager,
            offers,
            buffer.readInt(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }

    private static void writeVillageTradeBrowserStateModel(FriendlyByteBuf buffer, VillageTradeBrowserState state) {
        // Header is request id (8), radius (4), max radius (4) and entry count (4), 20 bytes
        // before the first entry.
        buffer.writeLong(state.requestId());
        buffer.writeInt(state.radius());
        buffer.writeInt(state.maxRadius());
        buffer.writeInt(state.entries().size());
        for (VillageTradeBrowserEntry entry : state.entries()) {
            writeVillageTradeBrowserEntry(buffer, entry);
        }
    }

    private static VillageTradeBrowserState readVillageTradeBrowserStateModel(FriendlyByteBuf buffer) {
        long requestId = buffer.readLong();
        int radius = buffer.readInt();
        int maxRadius = buffer.readInt();
        int entryCount = buffer.readInt();
        List<VillageTradeBrowserEntry> entries = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            entries.add(readVillageTradeBrowserEntry(buffer));
        }

        // Arguments go in the same order as the header was read: request id, radius, max radius,
        // entries.
        return new VillageTradeBrowserState(requestId, radius, maxRadius, entries);
    }

    private static void writeVillageTradeBrowserEntry(FriendlyByteBuf buffer, VillageTradeBrowserEntry entry) {
        // Entry layout is target, display name, profession id, level, distance, six flags in a
        // fixed order, then the visible offers as a counted list.
        writeVillagerTarget(buffer, entry.villager());
        buffer.writeUtf(entry.displayName());
        buffer.writeUtf(entry.professionId());
        buffer.writeInt(entry.villagerLevel());
        buffer.writeInt(entry.distanceBlocks());
        buffer.writeBoolean(entry.busy());
        buffer.writeBoolean(entry.remoteTradingDisabled());
        buffer.writeBoolean(entry.pathfindToPlayerEnabled());
        buffer.writeBoolean(entry.stuckLongRangeTradeAllowed());
        buffer.writeBoolean(entry.stuckLongRangeTradeProbeEnabled());
        buffer.writeBoolean(entry.enRouteToViewer());
        // Each visible offer is a full OfferSnapshot, so one entry's size grows with its offers
        // and their enchantments.
        buffer.writeInt(entry.visibleOffers().size());
        for (OfferSnapshot offer : entry.visibleOffers()) {
            writeOfferSnapshot(buffer, offer);
        }
    }

    private static VillageTradeBrowserEntry readVillageTradeBrowserEntry(FriendlyByteBuf buffer) {
        // Every field is read into a local first because the offer loop has to finish before the
        // constructor can run.
        VillagerTarget villager = readVillagerTarget(buffer);
        String displayName = buffer.readUtf();
        String professionId = buffer.readUtf();
        int villagerLevel = buffer.readInt();
        int distanceBlocks = buffer.readInt();
        boolean busy = buffer.readBoolean();
        boolean remoteTradingDisabled = buffer.readBoolean();
        boolean pathfindToPlayerEnabled = buffer.readBoolean();
        boolean stuckLongRangeTradeAllowed = buffer.readBoolean();
        boolean stuckLongRangeTradeProbeEnabled = buffer.readBoolean();
        boolean enRouteToViewer = buffer.readBoolean();
        // This second count is separate from the browser's entry count, so a mismatch in one entry
        // misaligns every entry after it.
        int offerCount = buffer.readInt();
        List<OfferSnapshot> visibleOffers = new ArrayList<>(offerCount);
        for (int index = 0; index < offerCount; index++) {
            visibleOffers.add(readOfferSnapshot(buffer));
        }

        return new VillageTradeBrowserEntry(
            villager,
            displayName,
            professionId,
            villagerLevel,
            distanceBlocks,
            busy,
            remoteTradingDisabled,
            pathfindToPlayerEnabled,
            stuckLongRangeTradeAllowed,
            stuckLongRangeTradeProbeEnabled,
            enRouteToViewer,
            visibleOffers
        );
    }

    private static void writeCycleViewState(FriendlyByteBuf buffer, CycleViewState cycleViewState) {
        // Layout is target, active flag, counters and limits, status name, deferred-sync flag,
        // then an optional last stop and the nearest-match block.
        writeVillagerTarget(buffer, cycleViewState.villager());
        buffer.writeBoolean(cycleViewState.active());
        buffer.writeInt(cycleViewState.rerollsUsed());
        buffer.writeLong(cycleViewState.elapsedTicks());
        buffer.writeInt(cycleViewState.tickDelay());
        buffer.writeBoolean(cycleViewState.dynamicRerollsPerTick());
        buffer.writeInt(cycleViewState.rerollsPerTick());
        buffer.writeInt(cycleViewState.maxRerolls());
        buffer.writeLong(cycleViewState.maxDurationTicks());
        // The status travels by enum name and is decoded with valueOf on the reader side.
        buffer.writeUtf(cycleViewState.status().name());
        buffer.writeBoolean(cycleViewState.tradeViewSyncDeferred());
        // The presence flag lets a null last stop travel: true is followed by the stop state,
        // false by nothing.
        buffer.writeBoolean(cycleViewState.lastStop() != null);
        if (cycleViewState.lastStop() != null) {
            writeCycleStopState(buffer, cycleViewState.lastStop());
        }

        // The nearest-match block is always written, so nearestMatch must be non-null here. It is
        // three flags, two doubles and four ints: 3 + 16 + 16 = 35 bytes.
        buffer.writeBoolean(cycleViewState.nearestMatch().rollbackEnabled());
        buffer.writeBoolean(cycleViewState.nearestMatch().candidateStored());
        buffer.writeBoolean(cycleViewState.nearestMatch().rollbackAvailable());
        buffer.writeDouble(cycleViewState.nearestMatch().matchedScore());
        buffer.writeDouble(cycleViewState.nearestMatch().totalScore());
        buffer.writeInt(cycleViewState.nearestMatch().matchedFields());
        buffer.writeInt(cycleViewState.nearestMatch().totalFields());
        buffer.writeInt(cycleViewState.nearestMatch().matchedConditions());
        buffer.writeInt(cycleViewState.nearestMatch().totalConditions());
    }

    private static CycleViewState readCycleViewState(FriendlyByteBuf buffer) {
        VillagerTarget villager = readVillagerTarget(buffer);
        boolean active = buffer.readBoolean();
        int rerollsUsed = buffer.readInt();
        long elapsedTicks = buffer.readLong();
        int tickDelay = buffer.readInt();
        boolean dynamicRerollsPerTick = buffer.readBoolean();
        int rerollsPerTick = buffer.readInt();
        int maxRerolls = buffer.readInt();
        long maxDurationTicks = buffer.readLong();
        // valueOf throws IllegalArgumentException if the name is not a CycleStatus constant.
        CycleViewState.CycleStatus status = CycleViewState.CycleStatus.valueOf(buffer.readUtf());
        boolean tradeViewSyncDeferred = buffer.readBoolean();
        // The flag is read first, and the stop state is read only when it is true, giving back
        // null for an absent stop just as the writer sent it.
        CycleViewState.CycleStopState lastStop = buffer.readBoolean() ? readCycleStopState(buffer) : null;
        // Arguments map by position to rollbackEnabled, candidateStored, rollbackAvailable,
        // matchedScore, totalScore, then the matched and total fields and conditions, in the
        // writer's order.
        CycleViewState.NearestMatchProgress nearestMatch = new CycleViewState.NearestMatchProgress(
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readBoolean(),
            buffer.readDouble(),
            buffer.readDouble(),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt()
        );

        return new CycleViewState(
            villager,
            active,
            rerollsUsed,
            elapsedTicks,
            tickDelay,
            dynamicRerollsPerTick,
            rerollsPerTick,
            maxRerolls,
            maxDurationTicks,
            status,
            tradeViewSyncDeferred,
            lastStop,
            nearestMatch
        );
    }

    private static void writeCycleStopState(FriendlyByteBuf buffer, CycleViewState.CycleStopState stopState) {
        // The reason name and UI message are always present. The match part follows only after a
        // true presence flag.
        buffer.writeUtf(stopState.reason().name());
        buffer.writeUtf(stopState.uiMessage());
        buffer.writeBoolean(stopState.match() != null);
        // With a match present this adds a boolean and three ints, 13 bytes after the flag.
        // Without one, only the false flag is written.
        if (stopState.match() != null) {
            buffer.writeBoolean(stopState.match().lockedOffer());
            buffer.writeInt(stopState.match().absoluteRowIndex());
            buffer.writeInt(stopState.match().tier());
            buffer.writeInt(stopState.match().slotInTier());
        }
    }

    private static CycleViewState.CycleStopState readCycleStopState(FriendlyByteBuf buffer) {
        CycleViewState.CycleStopReason stopReason = CycleViewState.CycleStopReason.valueOf(buffer.readUtf());
        String uiMessage = buffer.readUtf();
        // The inner reads run only when the flag is true. Otherwise no bytes are consumed and the
        // match stays null.
        CycleViewState.MatchSnapshot match = buffer.readBoolean()
            ? new CycleViewState.MatchSnapshot(
            buffer.readBoolean(),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt()
        )
            : null;
        return new CycleViewState.CycleStopState(stopReason, uiMessage, match);
    }

    private static void writePoiDebugStateModel(FriendlyByteBuf buffer, PoiDebugState poiDebugState) {
        // After the target come two flags and four description strings, then the available actions
        // as a count followed by one enum name each.
        writeVillagerTarget(buffer, poiDebugState.villager());
        buffer.writeBoolean(poiDebugState.hasValidJobSite());
        buffer.writeBoolean(poiDebugState.workstationMatchesProfession());
        buffer.writeUtf(poiDebugState.workstationOwnerDescription());
        buffer.writeUtf(poiDebugState.linkedBedDescription());
        buffer.writeUtf(poiDebugState.restockFailureReason());
        buffer.writeUtf(poiDebugState.professionDebugText());
        // An empty action list writes only the count 0.
        buffer.writeInt(poiDebugState.availableActions().size());
        for (PoiDebugState.PoiAction action : poiDebugState.availableActions()) {
            buffer.writeUtf(action.name());
        }
    }

    private static PoiDebugState readPoiDebugStateModel(FriendlyByteBuf buffer) {
        VillagerTarget villager = readVillagerTarget(buffer);
        boolean hasValidJobSite = buffer.readBoolean();
        boolean workstationMatchesProfession = buffer.readBoolean();
        String workstationOwnerDescription = buffer.readUtf();
        String linkedBedDescription = buffer.readUtf();
        String restockFailureReason = buffer.readUtf();
        String professionDebugText = buffer.readUtf();
        int actionCount = buffer.readInt();
        List<PoiDebugState.PoiAction> availableActions = new ArrayList<>(actionCount);
        for (int index = 0; index < actionCount; index++) {
            // Each action name is resolved with valueOf, so one unknown name makes the whole
            // decode throw.
            availableActions.add(PoiDebugState.PoiAction.valueOf(buffer.readUtf()));
        }

        return new PoiDebugState(
            villager,
            hasValidJobSite,
            workstationMatchesProfession,
            workstationOwnerDescription,
            linkedBedDescription,
            restockFailureReason,
            professionDebugText,
            availableActions
        );
    }

    private static void writeVillagerInfoStateModel(FriendlyByteBuf buffer, VillagerInfoState state) {
        // Layout mixes scalars with four counted string lists and a counted list of item stacks,
        // ending with two action flags.
        writeVillagerTarget(buffer, state.villager());
        buffer.writeBoolean(state.willingToBreed());
        buffer.writeLong(state.breedingCooldownSeconds());
        buffer.writeLong(state.babyGrowthSeconds());
        // String lists go through writeStringList, an int count followed by that many strings.
        writeStringList(buffer, state.missingBreedingRequirements());
        buffer.writeBoolean(state.canWorkAtWorkstation());
        buffer.writeUtf(state.workstationStatus());
        buffer.writeLong(state.restockTimerSeconds());
        buffer.writeUtf(state.restockStatus());
        writeStringList(buffer, state.ironGolemInfoLines());
        buffer.writeInt(state.playerReputation());
        writeStringList(buffer, state.playerGossipLines());
        writeStringList(buffer, state.pricingBreakdownLines());
        // Each inventory slot is written as a full item stack snapshot, whether or not it holds an
        // item.
        buffer.writeInt(state.inventorySlots().size());
        for (var slot : state.inventorySlots()) {
            writeItemStackSnapshot(buffer, slot);
        }

        // These two flags are the last fields, after the variable-length inventory list.
        buffer.writeBoolean(state.emptyInventoryActionEnabled());
        buffer.writeBoolean(state.pickupActionEnabled());
    }

    private static VillagerInfoState readVillagerInfoStateModel(FriendlyByteBuf buffer) {
        VillagerTarget villager = readVillagerTarget(buffer);
        boolean willingToBreed = buffer.readBoolean();
        long breedingCooldownSeconds = buffer.readLong();
        // The reads mirror the writer field by field, with locals because several counted loops
        // sit between the fields.
        long babyGrowthSeconds = buffer.readLong();
        List<String> missingBreedingRequirements = readStringList(buffer);
        boolean canWorkAtWorkstation = buffer.readBoolean();
        String workstationStatus = buffer.readUtf();
        long restockTimerSeconds = buffer.readLong();
        String restockStatus = buffer.readUtf();
        List<String> ironGolemInfoLines = readStringList(buffer);
        int playerReputation = buffer.readInt();
        List<String> playerGossipLines = readStringList(buffer);
        List<String> pricingBreakdownLines = readStringList(buffer);
        int inventorySlotCount = buffer.readInt();
        List<ItemStackSnapshot> inventorySlots = new ArrayList<>(inventorySlotCount);
        for (int index = 0; index < inventorySlotCount; index++) {
            inventorySlots.add(readItemStackSnapshot(buffer));
        }

        // The two trailing readBoolean calls run after the inventory loop, giving
        // emptyInventoryActionEnabled and then pickupActionEnabled in the writer's order.
        return new VillagerInfoState(
            villager,
            willingToBreed,
            breedingCooldownSeconds,
            babyGrowthSeconds,
            missingBreedingRequirements,
            canWorkAtWorkstation,
            workstationStatus,
            restockTimerSeconds,
            restockStatus,
            ironGolemInfoLines,
            playerReputation,
            playerGossipLines,
            pricingBreakdownLines,
                inventorySlots,
            buffer.readBoolean(),
            buffer.readBoolean()
        );
    }

    private static void writeOfferSnapshot(FriendlyByteBuf buffer, OfferSnapshot offer) {
        // Layout is meta, sell item, first and second buy items, the enchantment list, then base
        // price, out-of-stock flag and merchant XP.
        writeOfferMeta(buffer, offer.meta());
        writeItemStackSnapshot(buffer, offer.sellItem());
        writeItemStackSnapshot(buffer, offer.firstBuyItem());
        writeItemStackSnapshot(buffer, offer.secondBuyItem());
        // Enchantments are written inline as id string plus level int. One "minecraft:mending" at
        // level 1 adds the 4-byte count plus 1 + 17 + 4 bytes, 26 bytes in all.
        buffer.writeInt(offer.sellItemEnchantments().size());
        for (EnchantmentSnapshot enchantment : offer.sellItemEnchantments()) {
            buffer.writeUtf(enchantment.enchantmentId());
            buffer.writeInt(enchantment.level());
        }

        // The three trailing scalars follow the variable-length enchantment list.
        buffer.writeInt(offer.basePrice());
        buffer.writeBoolean(offer.outOfStock());
        buffer.writeInt(offer.merchantXp());
    }

    private static OfferSnapshot readOfferSnapshot(FriendlyByteBuf buffer) {
        // The three item stacks are read in sell, first-buy, second-buy order, the same as the
        // writer.
        OfferMeta meta = readOfferMeta(buffer);
        ItemStackSnapshot sellItem = readItemStackSnapshot(buffer);
        ItemStackSnapshot firstBuyItem = readItemStackSnapshot(buffer);
        ItemStackSnapshot secondBuyItem = readItemStackSnapshot(buffer);
        int sellItemEnchantmentCount = buffer.readInt();
        List<EnchantmentSnapshot> sellItemEnchantments = new ArrayList<>(sellItemEnchantmentCount);
        for (int index = 0; index < sellItemEnchantmentCount; index++) {
            // The id string is read before the level, which matches the writer's pair order.
            sellItemEnchantments.add(new EnchantmentSnapshot(
                buffer.readUtf(),
                buffer.readInt()
            ));
        }

        // The last three inline reads happen after the enchantment loop and map to base price,
        // out-of-stock flag and merchant XP.
        return new OfferSnapshot(
            meta,
            sellItem,
            firstBuyItem,
            secondBuyItem,
            sellItemEnchantments,
            buffer.readInt(),
            buffer.readBoolean(),
            buffer.readInt()
        );
    }

    private static void writeOfferMeta(FriendlyByteBuf buffer, OfferMeta meta) {
        // The visibility goes by enum name, followed by row index, tier and slot in tier as three
        // ints.
        buffer.writeUtf(meta.visibility().name());
        buffer.writeInt(meta.absoluteRowIndex());
        buffer.writeInt(meta.tier());
        buffer.writeInt(meta.slotInTier());
    }

    private static OfferMeta readOfferMeta(FriendlyByteBuf buffer) {
        // valueOf throws if the visibility name is not an OfferVisibility constant, and that
        // aborts the surrounding offer decode.
        return new OfferMeta(
            OfferVisibility.valueOf(buffer.readUtf()),
            buffer.readInt(),
            buffer.readInt(),
            buffer.readInt()
        );
    }

    private static void writeItemStackSnapshot(FriendlyByteBuf buffer, ItemStackSnapshot itemStack) {
        // All four fields are written even when the empty flag is true, so the reader always
        // consumes id, count, flag and NBT string. The flag does not shorten the record.
        buffer.writeUtf(itemStack.itemId());
        buffer.writeInt(itemStack.count());
        buffer.writeBoolean(itemStack.empty());
        buffer.writeUtf(itemStack.serializedStackNbt());
    }

    private static ItemStackSnapshot readItemStackSnapshot(FriendlyByteBuf buffer) {
        // Arguments are read positionally as item id, count, empty flag and serialized NBT string.
        return new ItemStackSnapshot(
            buffer.readUtf(),
            buffer.readInt(),
            buffer.readBoolean(),
            buffer.readUtf()
        );
    }

    private static void writeStringList(FriendlyByteBuf buffer, List<String> values) {
        // An empty list writes only a 4-byte zero count.
        buffer.writeInt(values.size());
        for (String value : values) {
            buffer.writeUtf(value);
        }
    }

    private static List<String> readStringList(FriendlyByteBuf buffer) {
        int count = buffer.readInt();
        // The count sizes the list before the strings are read. It returns a new ArrayList, which
        // an empty list leaves empty.
        List<String> values = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            values.add(buffer.readUtf());
        }
        return values;
    }
}
