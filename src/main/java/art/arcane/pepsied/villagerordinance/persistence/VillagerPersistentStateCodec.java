/*
 * Converts a VillagerPersistentState to and from a Base64 string that wraps a DataOutputStream
 * byte stream beginning with a format-version string. encode writes only the v8 layout: version,
 * villager UUID, three optional sections each preceded by a presence flag (locked trade cache,
 * preview deck, condition tree), then a counted list of nearest-match candidates. decode accepts
 * v1 through v8 and skips or defaults the fields older layouts lack. Each private write helper has
 * a matching read helper, and the two must consume fields in the same order or every later field
 * is misread.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
public final class VillagerPersistentStateCodec {
    /**
     * decode compares the leading string exactly against these constants and rejects anything
     * else, so a new layout needs a new constant, a write in encode, and a version gate on the
     * matching read.
     */
    private static final String FORMAT_VERSION_V1 = "villager_ordinance:persistent_state/v1";
    private static final String FORMAT_VERSION_V2 = "villager_ordinance:persistent_state/v2";
    private static final String FORMAT_VERSION_V3 = "villager_ordinance:persistent_state/v3";
    private static final String FORMAT_VERSION_V4 = "villager_ordinance:persistent_state/v4";
    private static final String FORMAT_VERSION_V5 = "villager_ordinance:persistent_state/v5";
    private static final String FORMAT_VERSION_V6 = "villager_ordinance:persistent_state/v6";
    private static final String FORMAT_VERSION_V7 = "villager_ordinance:persistent_state/v7";
    /**
     * The only version encode writes; the older constants exist solely so decode can still read
     * stored data.
     */
    private static final String FORMAT_VERSION_V8 = "villager_ordinance:persistent_state/v8";

    private VillagerPersistentStateCodec() {
    }

    /**
     * Sections are written in a fixed order, and each optional section gets a boolean presence
     * flag first so decode knows whether its bytes follow.
     */
    public static String encode(VillagerPersistentState persistentState) {
        Objects.requireNonNull(persistentState, "persistentState");

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        // try-with-resources closes the stream before toByteArray runs at the end, so every
        // written byte is already in byteStream.
        try (DataOutputStream output = new DataOutputStream(byteStream)) {
            output.writeUTF(FORMAT_VERSION_V8);
            writeUuid(output, persistentState.villagerUuid());
            output.writeBoolean(persistentState.hasLockedTradeCache());
            if (persistentState.hasLockedTradeCache()) {
                writeLockedTradeCache(output, persistentState.lockedTradeCache().orElseThrow());
            }
            output.writeBoolean(persistentState.hasPersistentPreviewDeck());
            if (persistentState.hasPersistentPreviewDeck()) {
                writePersistentPreviewDeck(output, persistentState.persistentPreviewDeck().orElseThrow());
            }
            output.writeBoolean(persistentState.hasStoredConditionTree());
            if (persistentState.hasStoredConditionTree()) {
                writeConditionTreePayload(output, persistentState.storedConditionTree().orElseThrow());
            }
            // The count precedes the candidates so the reader knows how many to consume; an empty
            // list writes just the int 0.
            output.writeInt(persistentState.nearestMatchCandidates().size());
            for (PersistentNearestMatchCandidate nearestMatchCandidate : persistentState.nearestMatchCandidates()) {
                writeNearestMatchCandidate(output, nearestMatchCandidate);
            }
        } catch (IOException exception) {
            // IOException here comes from the in-memory stream or from writeUTF rejecting a string
            // longer than 65535 encoded bytes, and is rethrown unchecked.
            throw new IllegalStateException("Failed to encode villager persistent state", exception);
        }

        // Uses the standard Base64 alphabet with padding, the same one decode expects.
        return Base64.getEncoder().encodeToString(byteStream.toByteArray());
    }

    /**
     * Every failure surfaces as IllegalArgumentException: bad Base64, an unknown version string, a
     * negative count, an unknown visibility name, or a payload that ends early.
     */
    public static VillagerPersistentState decode(String encodedState) {
        Objects.requireNonNull(encodedState, "encodedState");

        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(encodedState);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Persistent state was not valid Base64", exception);
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // readUTF reads a two-byte length followed by modified UTF-8, matching writeUTF in
            // encode.
            String formatVersion = input.readUTF();
            if (!FORMAT_VERSION_V1.equals(formatVersion)
                    && !FORMAT_VERSION_V2.equals(formatVersion)
                    && !FORMAT_VERSION_V3.equals(formatVersion)
                    && !FORMAT_VERSION_V4.equals(formatVersion)
                    && !FORMAT_VERSION_V5.equals(formatVersion)
                    && !FORMAT_VERSION_V6.equals(formatVersion)
                    && !FORMAT_VERSION_V7.equals(formatVersion)
                    && !FORMAT_VERSION_V8.equals(formatVersion)) {
                throw new IllegalArgumentException("Unsupported persistent state format: " + formatVersion);
            }

            // Older formats omit later sections, so each read is gated by the format version.
            UUID villagerUuid = readUuid(input);
            // This flag exists in all versions, right after the UUID, so no version check is
            // needed here.
            boolean hasLockedTradeCache = input.readBoolean();
            // Serialized stack NBT strings exist from v3 on; for v1 and v2 each item stack gets an
            // empty string instead.
            boolean includesSerializedStackNbt = FORMAT_VERSION_V3.equals(formatVersion)
                    || FORMAT_VERSION_V4.equals(formatVersion)
                    || FORMAT_VERSION_V5.equals(formatVersion)
                    || FORMAT_VERSION_V6.equals(formatVersion)
                    || FORMAT_VERSION_V7.equals(formatVersion)
                    || FORMAT_VERSION_V8.equals(formatVersion);
            // The out-of-stock flag appears from v7 and merchant XP only in v8; older offers
            // default to false and 0.
            boolean includesOfferOutOfStock = FORMAT_VERSION_V7.equals(formatVersion)
                    || FORMAT_VERSION_V8.equals(formatVersion);
            boolean includesOfferMerchantXp = FORMAT_VERSION_V8.equals(formatVersion);
            Optional<LockedTradeCache> lockedTradeCache = hasLockedTradeCache
                    ? Optional.of(readLockedTradeCache(input, includesSerializedStackNbt, includesOfferOutOfStock, includesOfferMerchantXp))
                    : Optional.empty();

            // v1 has no preview deck. For v2 to v4 the flag is read here, right after the locked
            // trade cache; for v5 to v8 the condition short-circuits before readBoolean, so no
            // byte is consumed and the flag is read by the next block at the same position.
            Optional<PersistentPreviewDeck> persistentPreviewDeck = FORMAT_VERSION_V1.equals(formatVersion)
                    ? Optional.empty()
                    : (((FORMAT_VERSION_V2.equals(formatVersion) || FORMAT_VERSION_V3.equals(formatVersion) || FORMAT_VERSION_V4.equals(formatVersion))
                    && input.readBoolean())
                    ? Optional.of(readPersistentPreviewDeck(input))
                    : Optional.empty());
            // Replaces the empty value set above; for example, a v6 payload reaches this line with
            // persistentPreviewDeck empty and reads its presence flag here.
            if (FORMAT_VERSION_V5.equals(formatVersion) || FORMAT_VERSION_V6.equals(formatVersion) || FORMAT_VERSION_V7.equals(formatVersion) || FORMAT_VERSION_V8.equals(formatVersion)) {
                persistentPreviewDeck = input.readBoolean()
                        ? Optional.of(readPersistentPreviewDeck(input))
                        : Optional.empty();
            }

            // The && short-circuits, so for versions before v6 no flag byte is consumed and the
            // tree is empty.
            Optional<ConditionTreePayload> storedConditionTree = (FORMAT_VERSION_V6.equals(formatVersion)
                    || FORMAT_VERSION_V7.equals(formatVersion)
                    || FORMAT_VERSION_V8.equals(formatVersion))
                    && input.readBoolean()
                    ? Optional.of(readConditionTreePayload(input))
                    : Optional.empty();

            // Candidates exist from v4 on. The second argument is false only for v4, whose scores
            // were stored as ints; v5 to v8 store doubles.
            List<PersistentNearestMatchCandidate> nearestMatchCandidates = FORMAT_VERSION_V4.equals(formatVersion)
                    || FORMAT_VERSION_V5.equals(formatVersion)
                    || FORMAT_VERSION_V6.equals(formatVersion)
                    || FORMAT_VERSION_V7.equals(formatVersion)
                    || FORMAT_VERSION_V8.equals(formatVersion)
                    ? readNearestMatchCandidates(
                    input,
                    FORMAT_VERSION_V5.equals(formatVersion)
                            || FORMAT_VERSION_V6.equals(formatVersion)
                            || FORMAT_VERSION_V7.equals(formatVersion)
                            || FORMAT_VERSION_V8.equals(formatVersion)
            )
                    : List.of();

            // Bytes left after the candidate list are not checked, so trailing data is ignored.
            return new VillagerPersistentState(
                    villagerUuid,
                    lockedTradeCache,
                    persistentPreviewDeck,
                    storedConditionTree,
                    nearestMatchCandidates
            );
        } catch (IOException exception) {
            // A payload that ends early throws EOFException, an IOException, which lands here.
            throw new IllegalArgumentException("Persistent state payload was truncated or invalid", exception);
        }
    }

    /**
     * Two strings in order, format version then tree text; each must fit writeUTF's 65535-byte
     * limit.
     */
    private static void writeConditionTreePayload(DataOutputStream output, ConditionTreePayload conditionTreePayload) throws IOException {
        output.writeUTF(conditionTreePayload.formatVersion());
        output.writeUTF(conditionTreePayload.serializedTree());
    }

    private static ConditionTreePayload readConditionTreePayload(DataInputStream input) throws IOException {
        // Java evaluates arguments left to right, so the first readUTF fills the format version,
        // matching the write order.
        return new ConditionTreePayload(input.readUTF(), input.readUTF());
    }

    /**
     * Layout: cache UUID, profession id, highest unlocked tier, offer count, then each offer.
     */
    private static void writeLockedTradeCache(DataOutputStream output, LockedTradeCache lockedTradeCache) throws IOException {
        writeUuid(output, lockedTradeCache.villagerUuid());
        output.writeUTF(lockedTradeCache.professionId());
        output.writeInt(lockedTradeCache.highestUnlockedTier());

        List<OfferSnapshot> previewedOffers = lockedTradeCache.previewedOffers();
        output.writeInt(previewedOffers.size());
        for (OfferSnapshot previewedOffer : previewedOffers) {
            writeOfferSnapshot(output, previewedOffer);
        }
    }

    /**
     * The three flags are passed through to every offer because they change the per-offer layout,
     * not the cache header.
     */
    private static LockedTradeCache readLockedTradeCache(
            DataInputStream input,
            boolean includesSerializedStackNbt,
            boolean includesOfferOutOfStock,
            boolean includesOfferMerchantXp
    ) throws IOException {
        UUID villagerUuid = readUuid(input);
        String professionId = input.readUTF();
        int highestUnlockedTier = input.readInt();
        int previewedOfferCount = input.readInt();
        // Rejects a negative count from corrupt data before it is used as the list capacity.
        if (previewedOfferCount < 0) {
            throw new IllegalArgumentException("previewedOfferCount must be >= 0");
        }

        List<OfferSnapshot> previewedOffers = new ArrayList<>(previewedOfferCount);
        for (int index = 0; index < previewedOfferCount; index++) {
            previewedOffers.add(readOfferSnapshot(input, includesSerializedStackNbt, includesOfferOutOfStock, includesOfferMerchantXp));
        }

        return LockedTradeCache.create(villagerUuid, professionId, highestUnlockedTier, previewedOffers);
    }

    /**
     * Each entry is an NBT compound written by NbtIo, then its tier and slot; the reader must use
     * NbtIo.read at the same point.
     */
    private static void writePersistentPreviewDeck(DataOutputStream output, PersistentPreviewDeck persistentPreviewDeck) throws IOException {
        output.writeUTF(persistentPreviewDeck.professionId());
        output.writeInt(persistentPreviewDeck.entries().size());
        for (PersistentPreviewEntry entry : persistentPreviewDeck.entries()) {
            NbtIo.write(entry.offerTag(), output);
            output.writeInt(entry.tier());
            output.writeInt(entry.slotInTier());
        }
    }

    private static PersistentPreviewDeck readPersistentPreviewDeck(DataInputStream input) throws IOException {
        String professionId = input.readUTF();
        int entryCount = input.readInt();
        // Same guard as the other counts: a negative value means the payload is corrupt.
        if (entryCount < 0) {
            throw new IllegalArgumentException("entryCount must be >= 0");
        }

        List<PersistentPreviewEntry> entries = new ArrayList<>(entryCount);
        for (int index = 0; index < entryCount; index++) {
            CompoundTag offerTag = NbtIo.read(input);
            // Arguments evaluate left to right, so the first readInt is the tier and the second
            // the slot, matching the write order.
            entries.add(new PersistentPreviewEntry(offerTag, input.readInt(), input.readInt()));
        }

        return new PersistentPreviewDeck(professionId, entries);
    }

    /**
     * Always writes the v5+ layout with double scores; field order must match the loop in
     * readNearestMatchCandidates.
     */
    private static void writeNearestMatchCandidate(DataOutputStream output, PersistentNearestMatchCandidate nearestMatchCandidate) throws IOException {
        output.writeUTF(nearestMatchCandidate.conditionTreeKey());
        output.writeUTF(nearestMatchCandidate.professionId());
        output.writeInt(nearestMatchCandidate.highestUnlockedTier());
        output.writeDouble(nearestMatchCandidate.matchedScore());
        output.writeDouble(nearestMatchCandidate.totalScore());
        output.writeInt(nearestMatchCandidate.matchedFieldCount());
        output.writeInt(nearestMatchCandidate.totalFieldCount());
        output.writeInt(nearestMatchCandidate.matchedConditionCount());
        output.writeInt(nearestMatchCandidate.totalConditionCount());
        // Tag count precedes the tags; zero writes no tag data.
        output.writeInt(nearestMatchCandidate.visibleOfferTags().size());
        for (CompoundTag visibleOfferTag : nearestMatchCandidate.visibleOfferTags()) {
            NbtIo.write(visibleOfferTag, output);
        }
        // A nested deck uses the same layout as the top-level deck, behind its own presence flag.
        output.writeBoolean(nearestMatchCandidate.persistentPreviewDeck().isPresent());
        if (nearestMatchCandidate.persistentPreviewDeck().isPresent()) {
            writePersistentPreviewDeck(output, nearestMatchCandidate.persistentPreviewDeck().orElseThrow());
        }
    }

    /**
     * includeDecimalScores selects the score width: true reads eight-byte doubles, false reads
     * four-byte ints from v4 data.
     */
    private static List<PersistentNearestMatchCandidate> readNearestMatchCandidates(DataInputStream input, boolean includeDecimalScores) throws IOException {
        int candidateCount = input.readInt();
        if (candidateCount < 0) {
            throw new IllegalArgumentException("candidateCount must be >= 0");
        }

        List<PersistentNearestMatchCandidate> nearestMatchCandidates = new ArrayList<>(candidateCount);
        for (int index = 0; index < candidateCount; index++) {
            String conditionTreeKey = input.readUTF();
            String professionId = input.readUTF();
            int highestUnlockedTier = input.readInt();
            // When false, the int result widens to double, so a stored int 3 becomes 3.0.
            double matchedScore = includeDecimalScores ? input.readDouble() : input.readInt();
            double totalScore = includeDecimalScores ? input.readDouble() : input.readInt();
            int matchedFieldCount = input.readInt();
            int totalFieldCount = input.readInt();
            int matchedConditionCount = input.readInt();
            int totalConditionCount = input.readInt();
            int visibleOfferTagCount = input.readInt();
            // Guards the inner tag count independently of the outer candidate count.
            if (visibleOfferTagCount < 0) {
                throw new IllegalArgumentException("visibleOfferTagCount must be >= 0");
            }

            List<CompoundTag> visibleOfferTags = new ArrayList<>(visibleOfferTagCount);
            for (int visibleOfferIndex = 0; visibleOfferIndex < visibleOfferTagCount; visibleOfferIndex++) {
                visibleOfferTags.add(NbtIo.read(input));
            }

            Optional<PersistentPreviewDeck> persistentPreviewDeck = input.readBoolean()
                    ? Optional.of(readPersistentPreviewDeck(input))
                    : Optional.empty();
            nearestMatchCandidates.add(new PersistentNearestMatchCandidate(
                    conditionTreeKey,
                    professionId,
                    highestUnlockedTier,
                    matchedScore,
                    totalScore,
                    matchedFieldCount,
                    totalFieldCount,
                    matchedConditionCount,
                    totalConditionCount,
                    visibleOfferTags,
                    persistentPreviewDeck
            ));
        }

        // Returns an unmodifiable copy of the candidate list.
        return List.copyOf(nearestMatchCandidates);
    }

    /**
     * Fixed order: meta, sell item, first buy item, second buy item, enchantments, base price,
     * out-of-stock flag, merchant XP; the last two are the v7 and v8 additions that
     * readOfferSnapshot gates.
     */
    private static void writeOfferSnapshot(DataOutputStream output, OfferSnapshot offerSnapshot) throws IOException {
        writeOfferMeta(output, offerSnapshot.meta());
        writeItemStackSnapshot(output, offerSnapshot.sellItem());
        writeItemStackSnapshot(output, offerSnapshot.firstBuyItem());
        writeItemStackSnapshot(output, offerSnapshot.secondBuyItem());

        // Each enchantment is an id string followed by its level.
        output.writeInt(offerSnapshot.sellItemEnchantments().size());
        for (EnchantmentSnapshot enchantment : offerSnapshot.sellItemEnchantments()) {
            output.writeUTF(enchantment.enchantmentId());
            output.writeInt(enchantment.level());
        }

        output.writeInt(offerSnapshot.basePrice());
        output.writeBoolean(offerSnapshot.outOfStock());
        output.writeInt(offerSnapshot.merchantXp());
    }

    private static OfferSnapshot readOfferSnapshot(DataInputStream input, boolean includesSerializedStackNbt, boolean includesOfferOutOfStock, boolean includesOfferMerchantXp) throws IOException {
        OfferMeta meta = readOfferMeta(input);
        ItemStackSnapshot sellItem = readItemStackSnapshot(input, includesSerializedStackNbt);
        ItemStackSnapshot firstBuyItem = readItemStackSnapshot(input, includesSerializedStackNbt);
        ItemStackSnapshot secondBuyItem = readItemStackSnapshot(input, includesSerializedStackNbt);

        // Enchantment count is present in all versions; only the fields after the base price
        // depend on version.
        int enchantmentCount = input.readInt();
        if (enchantmentCount < 0) {
            throw new IllegalArgumentException("enchantmentCount must be >= 0");
        }

        List<EnchantmentSnapshot> enchantments = new ArrayList<>(enchantmentCount);
        for (int index = 0; index < enchantmentCount; index++) {
            enchantments.add(new EnchantmentSnapshot(input.readUTF(), input.readInt()));
        }

        int basePrice = input.readInt();
        // The && short-circuits, so when the version lacks the flag no byte is read and outOfStock
        // stays false.
        boolean outOfStock = includesOfferOutOfStock && input.readBoolean();
        // Before v8 no bytes are read here and merchant XP defaults to 0.
        int merchantXp = includesOfferMerchantXp ? input.readInt() : 0;
        return new OfferSnapshot(meta, sellItem, firstBuyItem, secondBuyItem, enchantments, basePrice, outOfStock, merchantXp);
    }

    private static void writeOfferMeta(DataOutputStream output, OfferMeta meta) throws IOException {
        // Visibility is stored by enum constant name and read back with valueOf, so renaming a
        // constant makes data holding the old name fail to decode.
        output.writeUTF(meta.visibility().name());
        output.writeInt(meta.absoluteRowIndex());
        output.writeInt(meta.tier());
        output.writeInt(meta.slotInTier());
    }

    private static OfferMeta readOfferMeta(DataInputStream input) throws IOException {
        OfferVisibility visibility = OfferVisibility.valueOf(input.readUTF());
        int absoluteRowIndex = input.readInt();
        int tier = input.readInt();
        int slotInTier = input.readInt();
        return new OfferMeta(visibility, absoluteRowIndex, tier, slotInTier);
    }

    private static void writeItemStackSnapshot(DataOutputStream output, ItemStackSnapshot itemStackSnapshot) throws IOException {
        output.writeUTF(itemStackSnapshot.itemId());
        output.writeInt(itemStackSnapshot.count());
        // The empty flag is stored separately from the count rather than derived from it.
        output.writeBoolean(itemStackSnapshot.empty());
        // Always written; readItemStackSnapshot skips it for v1 and v2 data.
        output.writeUTF(itemStackSnapshot.serializedStackNbt());
    }

    private static ItemStackSnapshot readItemStackSnapshot(DataInputStream input, boolean includesSerializedStackNbt) throws IOException {
        String itemId = input.readUTF();
        int count = input.readInt();
        boolean empty = input.readBoolean();
        // Pre-v3 stacks get an empty string here, so later fields still line up.
        String serializedStackNbt = includesSerializedStackNbt ? input.readUTF() : "";
        return new ItemStackSnapshot(itemId, count, empty, serializedStackNbt);
    }

    /**
     * Sixteen bytes, most significant half first; readUuid relies on that order through
     * left-to-right argument evaluation.
     */
    private static void writeUuid(DataOutputStream output, UUID uuid) throws IOException {
        output.writeLong(uuid.getMostSignificantBits());
        output.writeLong(uuid.getLeastSignificantBits());
    }

    private static UUID readUuid(DataInputStream input) throws IOException {
        return new UUID(input.readLong(), input.readLong());
    }
}
