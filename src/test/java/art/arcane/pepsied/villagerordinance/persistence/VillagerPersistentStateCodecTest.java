/*
 * Checks VillagerPersistentStateCodec, which turns a villager's saved state into Base64 text and
 * back. That state holds the trade-preview cache, preview deck, condition tree and nearest-match
 * candidates. One test round-trips a full state and an empty one. Another writes a version-four
 * payload field by field with DataOutputStream and checks that the fields it lacks decode to
 * defaults. The last checks that an unknown version tag and cut-short bytes both fail with
 * IllegalArgumentException.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;

class VillagerPersistentStateCodecTest {
    /**
     * A fixed UUID, so the v4 payload below can write the same two longs.
     */
    private static final UUID VILLAGER = new UUID(0x1234L, 0x5678L);
    private static final ItemStackSnapshot EMERALDS = new ItemStackSnapshot("minecraft:emerald", 9, false, "{count:9,id:\"minecraft:emerald\"}");
    private static final ItemStackSnapshot BOOK = new ItemStackSnapshot("minecraft:enchanted_book", 1, false, "{id:\"minecraft:enchanted_book\"}");
    /**
     * An empty air stack with empty text; its empty flag is written as true.
     */
    private static final ItemStackSnapshot NOTHING = new ItemStackSnapshot("minecraft:air", 0, true, "");

    private static OfferSnapshot offer(OfferVisibility visibility, int row, int tier, boolean outOfStock, int merchantXp) {
        // The slot is row % 2, so rows 0 and 2 both get slot 0.
        return new OfferSnapshot(new OfferMeta(visibility, row, tier, row % 2), BOOK, EMERALDS, NOTHING,
                List.of(new EnchantmentSnapshot("minecraft:mending", 1)), 9, outOfStock, merchantXp);
    }

    private static CompoundTag tag(String id) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", id);
        return tag;
    }

    @Test
    void encodedStateDecodesToAnEqualState() {
        PersistentPreviewDeck deck = new PersistentPreviewDeck("minecraft:librarian",
                List.of(new PersistentPreviewEntry(tag("minecraft:bookshelf"), 1, 0), new PersistentPreviewEntry(tag("minecraft:lantern"), 2, 1)));
        VillagerPersistentState state = new VillagerPersistentState(
                VILLAGER,
                Optional.of(LockedTradeCache.create(VILLAGER, "minecraft:librarian", 1,
                        List.of(offer(OfferVisibility.VISIBLE, 0, 1, true, 2), offer(OfferVisibility.LOCKED, 2, 2, false, 10)))),
                Optional.of(deck),
                Optional.of(new ConditionTreePayload("v1", "{\"all\":[]}")),
                List.of(new PersistentNearestMatchCandidate("tree-key", "minecraft:librarian", 1, 1.5D, 3.0D, 1, 2, 1, 1,
                        List.of(tag("minecraft:emerald")), Optional.of(deck))));

        // Decoded equality covers every field, including the deck held in two places and the
        // candidate's list of tags.
        assertEquals(state, VillagerPersistentStateCodec.decode(VillagerPersistentStateCodec.encode(state)));
        VillagerPersistentState empty = new VillagerPersistentState(VILLAGER, Optional.empty(), Optional.empty(), Optional.empty(), List.of());
        // A state with every optional empty and no candidates must round-trip too.
        assertEquals(empty, VillagerPersistentStateCodec.decode(VillagerPersistentStateCodec.encode(empty)));
    }

    /**
     * A v4 payload: offers carry stack text but no stock flag or merchant XP, the deck flag comes
     * right after the cache, there is no condition tree, and candidate scores are ints.
     */
    @Test
    void readsAVersionFourPayload() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // The version tag comes first, and the decoder chooses the field layout from it.
            out.writeUTF("villager_ordinance:persistent_state/v4");
            out.writeLong(VILLAGER.getMostSignificantBits());
            out.writeLong(VILLAGER.getLeastSignificantBits());
            // true means a cache follows, starting with its own UUID.
            out.writeBoolean(true);
            out.writeLong(VILLAGER.getMostSignificantBits());
            out.writeLong(VILLAGER.getLeastSignificantBits());
            out.writeUTF("minecraft:librarian");
            out.writeInt(1);
            out.writeInt(1);
            // Offer meta: the visibility by name, then row 0, tier 1 and slot 0.
            out.writeUTF("VISIBLE");
            out.writeInt(0);
            out.writeInt(1);
            out.writeInt(0);
            // Each stack is written as id, count, empty flag and stack text. With no stock flag or
            // XP written, the offer decodes as in stock with 0 XP.
            for (ItemStackSnapshot stack : List.of(BOOK, EMERALDS, NOTHING)) {
                out.writeUTF(stack.itemId());
                out.writeInt(stack.count());
                out.writeBoolean(stack.empty());
                out.writeUTF(stack.serializedStackNbt());
            }
            // One enchantment, mending at level 1, then the offer's 9.
            out.writeInt(1);
            out.writeUTF("minecraft:mending");
            out.writeInt(1);
            out.writeInt(9);
            // false means no deck, so the decoder goes straight to the candidates.
            out.writeBoolean(false);
            // One candidate follows.
            out.writeInt(1);
            out.writeUTF("tree-key");
            out.writeUTF("minecraft:librarian");
            out.writeInt(1);
            // The scores 2 and 4 are written as ints and decode as 2.0 and 4.0.
            out.writeInt(2);
            out.writeInt(4);
            for (int count : new int[] {1, 2, 1, 1}) {
                out.writeInt(count);
            }
            // Zero tags, then no deck for this candidate.
            out.writeInt(0);
            out.writeBoolean(false);
        }

        // decode takes text, so the raw bytes are Base64-encoded first.
        VillagerPersistentState decoded = VillagerPersistentStateCodec.decode(Base64.getEncoder().encodeToString(bytes.toByteArray()));

        assertEquals(new VillagerPersistentState(
                VILLAGER,
                Optional.of(LockedTradeCache.create(VILLAGER, "minecraft:librarian", 1, List.of(offer(OfferVisibility.VISIBLE, 0, 1, false, 0)))),
                Optional.empty(),
                Optional.empty(),
                List.of(new PersistentNearestMatchCandidate("tree-key", "minecraft:librarian", 1, 2.0D, 4.0D, 1, 2, 1, 1, List.of(), Optional.empty()))
        ), decoded);
    }

    @Test
    void rejectsUnknownVersionsAndTruncatedPayloads() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            // v9 is a version tag the codec does not accept.
            out.writeUTF("villager_ordinance:persistent_state/v9");
        }
        assertThrows(IllegalArgumentException.class,
                () -> VillagerPersistentStateCodec.decode(Base64.getEncoder().encodeToString(bytes.toByteArray())));

        String encoded = VillagerPersistentStateCodec.encode(
                new VillagerPersistentState(VILLAGER, Optional.empty(), Optional.empty(), Optional.empty(), List.of()));
        // Dropping the last 3 bytes cuts off the final fields, so the read runs past the end of
        // the data and must fail with IllegalArgumentException.
        byte[] truncated = Base64.getDecoder().decode(encoded);
        assertThrows(IllegalArgumentException.class, () -> VillagerPersistentStateCodec.decode(
                Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(truncated, truncated.length - 3))));
    }
}
