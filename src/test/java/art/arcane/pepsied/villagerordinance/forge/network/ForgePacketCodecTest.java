/*
 * Round-trips every client-to-server and server-to-client payload through ForgePacketCodec, both
 * with its per-type writer and reader and with its general encode. It also checks that unknown
 * payloads, unknown enum names and oversized text are rejected. Two MethodSource factories pair
 * each sample payload with its writer and reader. The parameterized tests write the payload, read
 * it back from a copy and then from the buffer itself, and require equal payloads with no bytes
 * left over. The fixtures use edge values: extreme ints and longs, negative coordinates, non-ASCII
 * text, empty strings and lists, a duplicated list entry and a null stop state.
 */
package art.arcane.pepsied.villagerordinance.forge.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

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

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class ForgePacketCodecTest {
    /**
     * The nether dimension id, the negative x and a z of 3,000,001 mean the target round-trips
     * only if the full int range and sign of each coordinate survive.
     */
    private static final VillagerTarget TARGET = new VillagerTarget(
        UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"),
        417,
        new VillagerTarget.WorldPosition("minecraft:the_nether", -120, 64, 3_000_001)
    );
    /**
     * OTHER differs from TARGET in every field, including a negative y, so a reader that swaps or
     * mixes two targets in one payload fails the equality check.
     */
    private static final VillagerTarget OTHER = new VillagerTarget(
        UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7"),
        9,
        new VillagerTarget.WorldPosition("minecraft:overworld", 1, -60, 2)
    );
    /**
     * The tree text contains escaped quotes, an accented letter and a check mark, so the string
     * encoding must carry multibyte UTF-8 intact.
     */
    private static final ConditionTreePayload TREE = new ConditionTreePayload("3", "group(AND,[match(SELL_ITEM,EQUALS,\"Émeraude ✓\")])");
    /**
     * Uses the constructor form with a component string for each stack and a two-entry enchantment
     * list, so list length and order must survive the round trip.
     */
    private static final OfferSnapshot VISIBLE_OFFER = new OfferSnapshot(
        new OfferMeta(OfferVisibility.VISIBLE, 0, 1, 0),
        new ItemStackSnapshot("minecraft:enchanted_book", 1, false, "{id:\"minecraft:enchanted_book\",count:1}"),
        new ItemStackSnapshot("minecraft:emerald", 23, false, "{id:\"minecraft:emerald\",count:23}"),
        new ItemStackSnapshot("minecraft:book", 1, false, "{id:\"minecraft:book\",count:1}"),
        List.of(new EnchantmentSnapshot("minecraft:mending", 1), new EnchantmentSnapshot("minecraft:unbreaking", 3)),
        23,
        true,
        10
    );
    /**
     * Uses the four-argument stack form for two of its stacks and an air stack with count 0, the
     * flag set and an empty string, together with an empty enchantment list and zero trailing
     * values. These are the near-empty cases the codec has to write and read.
     */
    private static final OfferSnapshot LOCKED_OFFER = new OfferSnapshot(
        new OfferMeta(OfferVisibility.LOCKED, 4, 3, 1),
        new ItemStackSnapshot("minecraft:glass", 4, false),
        new ItemStackSnapshot("minecraft:emerald", 1, false),
        new ItemStackSnapshot("minecraft:air", 0, true, ""),
        List.of(),
        1,
        false,
        0
    );
    /**
     * Fractional doubles and unequal counters are used so that fields swapped by position would
     * read back as different values.
     */
    private static final CycleViewState.NearestMatchProgress PROGRESS =
        new CycleViewState.NearestMatchProgress(true, true, false, 18.5D, 26.0D, 2, 3, 1, 2);
    private static final CycleViewState.CycleStopState MATCH_STOP = new CycleViewState.CycleStopState(
        CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER,
        "Matching locked offer preview found in tier 3.",
        new CycleViewState.MatchSnapshot(true, 4, 3, 1)
    );
    /**
     * PLAIN_STOP has an empty message and a null match snapshot, while MATCH_STOP fills both. The
     * codec must therefore record whether a snapshot is present and read back null, not an empty
     * snapshot.
     */
    private static final CycleViewState.CycleStopState PLAIN_STOP =
        new CycleViewState.CycleStopState(CycleViewState.CycleStopReason.GUI_CLOSED, "", null);

    /**
     * The c2s helper's type parameter ties each payload to a writer and reader of the same type,
     * so a mismatched pair does not compile.
     */
    static Stream<Arguments> clientToServerPayloads() {
        // Boundary numbers include Integer.MAX_VALUE and Long.MAX_VALUE in the cycle settings, and
        // -5 with Long.MIN_VALUE in the locate query. Any field written narrower than its type
        // would fail these cases. The cancel payload has no fields, so its writer and reader must
        // agree on an empty body.
        return Stream.of(
            c2s(new C2SStartAutoCyclePayload(TARGET, TREE, new CycleSettings(20, Integer.MAX_VALUE, Long.MAX_VALUE), true),
                ForgePacketCodec::writeStartAutoCycle, ForgePacketCodec::readStartAutoCycle),
            c2s(new C2SStopAutoCyclePayload(TARGET), ForgePacketCodec::writeStopAutoCycle, ForgePacketCodec::readStopAutoCycle),
            c2s(new C2SUpdateConditionTreePayload(TARGET, TREE), ForgePacketCodec::writeUpdateConditionTree, ForgePacketCodec::readUpdateConditionTree),
            c2s(new C2SUpdateViewPreferencesPayload(TARGET, true, false, true, false),
                ForgePacketCodec::writeUpdateViewPreferences, ForgePacketCodec::readUpdateViewPreferences),
            c2s(new C2SRequestManualRerollPayload(TARGET), ForgePacketCodec::writeRequestManualReroll, ForgePacketCodec::readRequestManualReroll),
            c2s(new C2SRequestNearestMatchRollbackPayload(TARGET, TREE, true),
                ForgePacketCodec::writeRequestNearestMatchRollback, ForgePacketCodec::readRequestNearestMatchRollback),
            c2s(new C2SRequestPickupVillagerPayload(TARGET), ForgePacketCodec::writeRequestPickupVillager, ForgePacketCodec::readRequestPickupVillager),
            c2s(new C2SRequestEmptyVillagerInventoryPayload(TARGET),
                ForgePacketCodec::writeRequestEmptyVillagerInventory, ForgePacketCodec::readRequestEmptyVillagerInventory),
            c2s(new C2SRequestTakeVillagerInventoryStackPayload(TARGET, 7),
                ForgePacketCodec::writeRequestTakeVillagerInventoryStack, ForgePacketCodec::readRequestTakeVillagerInventoryStack),
            c2s(new C2SRequestDetrainPayload(TARGET), ForgePacketCodec::writeRequestDetrain, ForgePacketCodec::readRequestDetrain),
            c2s(new C2SRequestPoiActionPayload(TARGET, PoiDebugState.PoiAction.FORCE_UNLINK_BED),
                ForgePacketCodec::writeRequestPoiAction, ForgePacketCodec::readRequestPoiAction),
            c2s(new C2SLocateVillagersByEnchantmentPayload(VillagerLocateQueryType.SECOND_BUY_ITEM, "minecraft:book", -5, Long.MIN_VALUE),
                ForgePacketCodec::writeLocateVillagersByEnchantment, ForgePacketCodec::readLocateVillagersByEnchantment),
            c2s(new C2SRequestVillageTradeBrowserPayload(64, 12L),
                ForgePacketCodec::writeRequestVillageTradeBrowser, ForgePacketCodec::readRequestVillageTradeBrowser),
            c2s(new C2SCancelVillageTradeRequestPayload(),
                ForgePacketCodec::writeCancelVillageTradeRequest, ForgePacketCodec::readCancelVillageTradeRequest),
            c2s(new C2SRequestOpenVillageTradePayload(OTHER, 256),
                ForgePacketCodec::writeRequestOpenVillageTrade, ForgePacketCodec::readRequestOpenVillageTrade)
        );
    }

    static Stream<Arguments> serverToClientPayloads() {
        TradeViewState tradeView = new TradeViewState(TARGET, List.of(VISIBLE_OFFER, LOCKED_OFFER), 1, true, true, false);
        // The stopped cycle carries MATCH_STOP and PROGRESS. The running cycle has a null stop
        // state and empty progress, so both the present and the absent stop state are covered.
        CycleViewState stoppedCycle = new CycleViewState(TARGET, false, 42, 860L, 20, true, 7, 512, 6000L,
            CycleViewState.CycleStatus.IDLE, true, MATCH_STOP, PROGRESS);
        CycleViewState runningCycle = new CycleViewState(TARGET, true, 0, 0L, 0, false, 0, 1, 20L,
            CycleViewState.CycleStatus.RUNNING, false, null, CycleViewState.NearestMatchProgress.empty(false));
        // Includes an empty string and FORCE_RESCAN listed twice, so the action list must keep
        // duplicates and order rather than behave like a set.
        PoiDebugState poi = new PoiDebugState(TARGET, true, false, "Lectern owned by #12", "Bed at 1, 64, -2", "", "Librarian",
            List.of(PoiDebugState.PoiAction.FORCE_RESCAN, PoiDebugState.PoiAction.FORCE_RESCAN, PoiDebugState.PoiAction.FORCE_UNLINK_WORKSTATION));
        // Includes a negative int (-25) and an air stack with an empty string inside a list of
        // stacks, alongside filled text lists.
        VillagerInfoState info = new VillagerInfoState(TARGET, true, 300L, 1200L, List.of("Needs a bed", "Needs food"), true,
            "Working at lectern", 45L, "Restocks at next work window", List.of("Golem check in 30s"), -25,
            List.of("MINOR_NEGATIVE 5"), List.of("Base 23", "Demand +2"),
            List.of(new ItemStackSnapshot("minecraft:bread", 3, false, "{id:\"minecraft:bread\",count:3}"), new ItemStackSnapshot("minecraft:air", 0, true, "")),
            true, false);
        // The two entries have opposite boolean flags and differ in their offer lists (one offer
        // against none), so each flag's position and an empty list are checked within one browser
        // state.
        VillageTradeBrowserEntry entry = new VillageTradeBrowserEntry(TARGET, "Bob the Librarian", "minecraft:librarian", 3, 17,
            false, true, true, false, true, false, List.of(VISIBLE_OFFER));
        VillageTradeBrowserEntry emptyEntry = new VillageTradeBrowserEntry(OTHER, "Villager", "minecraft:none", 1, 0,
            true, false, false, true, false, true, List.of());
        return Stream.of(
            s2c(new S2CTradeViewStatePayload(tradeView), ForgePacketCodec::writeTradeViewState, ForgePacketCodec::readTradeViewState),
            s2c(new S2CCycleStatePayload(stoppedCycle), ForgePacketCodec::writeCycleState, ForgePacketCodec::readCycleState),
            s2c(new S2CCycleStatePayload(runningCycle), ForgePacketCodec::writeCycleState, ForgePacketCodec::readCycleState),
            s2c(new S2CStopReasonPayload(TARGET, PLAIN_STOP), ForgePacketCodec::writeStopReason, ForgePacketCodec::readStopReason),
            s2c(new S2CPoiDebugStatePayload(poi), ForgePacketCodec::writePoiDebugState, ForgePacketCodec::readPoiDebugState),
            s2c(new S2CVillagerInfoStatePayload(info), ForgePacketCodec::writeVillagerInfoState, ForgePacketCodec::readVillagerInfoState),
            s2c(new S2COpenVillagerInspectorPayload(TARGET), ForgePacketCodec::writeOpenVillagerInspector, ForgePacketCodec::readOpenVillagerInspector),
            s2c(new S2CPrepareMerchantOpenPayload(TARGET, 3, true), ForgePacketCodec::writePrepareMerchantOpen, ForgePacketCodec::readPrepareMerchantOpen),
            s2c(new S2CLocateVillagersByEnchantmentPayload(VillagerLocateQueryType.ENCHANTMENT, "minecraft:mending", 99L, true, List.of(TARGET, OTHER)),
                ForgePacketCodec::writeLocateVillagersByEnchantmentResult, ForgePacketCodec::readLocateVillagersByEnchantmentResult),
            s2c(new S2CVillageTradeBrowserStatePayload(new VillageTradeBrowserState(5L, 48, 256, List.of(entry, emptyEntry))),
                ForgePacketCodec::writeVillageTradeBrowserState, ForgePacketCodec::readVillageTradeBrowserState)
        );
    }

    @ParameterizedTest
    @MethodSource("clientToServerPayloads")
    <T extends ClientToServerPayload> void clientToServerPayloadsRoundTrip(T payload, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        // The same reader must fully consume both the per-type writer's buffer and encode's
        // buffer. encode therefore writes nothing the reader does not read, and differs from the
        // writer only in how the payload's type is chosen.
        FriendlyByteBuf written = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(written, payload);
        assertReadsBack(payload, written, reader);
        assertReadsBack(payload, ForgePacketCodec.encode(payload), reader);
    }

    @ParameterizedTest
    @MethodSource("serverToClientPayloads")
    <T extends ServerToClientPayload> void serverToClientPayloadsRoundTrip(T payload, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        FriendlyByteBuf written = new FriendlyByteBuf(Unpooled.buffer());
        writer.accept(written, payload);
        assertReadsBack(payload, written, reader);
        assertReadsBack(payload, ForgePacketCodec.encode(payload), reader);
    }

    @Test
    void unknownPayloadsAndNamesAndOversizedTextAreRejected() {
        // Each lambda is a payload whose only method returns a name the codec has no entry for.
        // encode must throw IllegalArgumentException in both directions.
        assertThrows(IllegalArgumentException.class, () -> ForgePacketCodec.encode((ClientToServerPayload) () -> "c2s_unknown"));
        assertThrows(IllegalArgumentException.class, () -> ForgePacketCodec.encode((ServerToClientPayload) () -> "s2c_unknown"));

        FriendlyByteBuf renamedAction = ForgePacketCodec.encode(new C2SRequestPoiActionPayload(TARGET, PoiDebugState.PoiAction.FORCE_RESCAN));
        FriendlyByteBuf tampered = new FriendlyByteBuf(Unpooled.buffer());
        // Copies the encoded FORCE_RESCAN request minus its last 13 bytes, which are the one-byte
        // length prefix and the 12 ASCII bytes of the action name written last. It then writes a
        // longer name that the reader must reject instead of mapping it to a PoiAction.
        tampered.writeBytes(renamedAction, renamedAction.readableBytes() - "FORCE_RESCAN".length() - 1);
        tampered.writeUtf("FORCE_RESCAN_ALL");
        assertThrows(IllegalArgumentException.class, () -> ForgePacketCodec.readRequestPoiAction(tampered));

        // 32768 characters is one more than 32767, the largest string FriendlyByteBuf writes by
        // default. encode must fail with IllegalArgumentException rather than emit it.
        ConditionTreePayload oversized = new ConditionTreePayload("3", "x".repeat(32768));
        assertThrows(IllegalArgumentException.class, () -> ForgePacketCodec.encode(new C2SUpdateConditionTreePayload(TARGET, oversized)));
    }

    private static <T> void assertReadsBack(T payload, FriendlyByteBuf buffer, Function<FriendlyByteBuf, T> reader) {
        // The copy is read first because copy() takes only the readable bytes from the current
        // reader index. Reading the original first would leave the copy empty. The original is
        // then read in place and must end with no readable bytes.
        assertEquals(payload, reader.apply(new FriendlyByteBuf(buffer.copy())));
        assertEquals(payload, reader.apply(buffer));
        assertEquals(0, buffer.readableBytes(), "reader left bytes unread");
    }

    /**
     * Wraps the triple in Arguments in the order the parameterized test declares: payload, writer,
     * reader.
     */
    private static <T extends ClientToServerPayload> Arguments c2s(T payload, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return Arguments.of(payload, writer, reader);
    }

    private static <T extends ServerToClientPayload> Arguments s2c(T payload, BiConsumer<FriendlyByteBuf, T> writer, Function<FriendlyByteBuf, T> reader) {
        return Arguments.of(payload, writer, reader);
    }
}
