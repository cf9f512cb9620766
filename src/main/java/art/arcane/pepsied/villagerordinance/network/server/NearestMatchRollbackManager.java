/*
 * Keeps, for each villager and each serialized condition tree, the best-scoring offer state seen
 * so far, so that state can be rolled back to later. consider scores a snapshot's previewed
 * offers, compares the result with the stored candidate through shouldReplace, and stores a new
 * candidate atomically. forceStore and forceStoreCandidate skip that comparison. All candidates
 * live in one concurrent map keyed by villager UUID plus tree key, which the clear and restore
 * methods edit. toPersistent and fromPersistent convert candidates to and from persistence records
 * for saving and loading.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionEvaluator;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.condition.ConditionTreeCodec;
import art.arcane.pepsied.villagerordinance.persistence.PersistentNearestMatchCandidate;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewDeck;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;

public final class NearestMatchRollbackManager {
    /**
     * One evaluator per manager, shared by consider and forceStore to score previewed offers
     * against a condition tree.
     */
    private final ConditionEvaluator conditionEvaluator;
    /**
     * Holds at most one candidate per (villager UUID, serialized tree key) pair; a new value for
     * the same pair overwrites the old one.
     */
    private final ConcurrentMap<NearestMatchKey, NearestMatchCandidate> candidates;

    public NearestMatchRollbackManager() {
        this.conditionEvaluator = new ConditionEvaluator();
        this.candidates = new ConcurrentHashMap<>();
    }

    /**
     * Convenience overload: derives the map key by serializing the tree and wraps the deck, which
     * is already at hand, in a supplier.
     */
    boolean consider(LiveVillagerSnapshot snapshot, ConditionNode conditionTree, Optional<PersistentPreviewDeck> previewDeck) {
        return consider(
                snapshot,
                ConditionTreeCodec.serialize(conditionTree),
                conditionTree,
                () -> previewDeck
        );
    }

    /**
     * Returns true only when, after the call, the map holds the candidate built here. The deck
     * supplier is invoked only if the score has at least one matched field, so an expensive deck
     * lookup is skipped for non-matching snapshots.
     */
    boolean consider(
            LiveVillagerSnapshot snapshot,
            String conditionTreeKey,
            ConditionNode conditionTree,
            Supplier<Optional<PersistentPreviewDeck>> previewDeckSupplier
    ) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(previewDeckSupplier, "previewDeckSupplier");
        NearestMatchKey key = new NearestMatchKey(snapshot.target().villagerUuid(), conditionTreeKey);
        // Unlocked read as a fast path: if the existing candidate already wins, this returns false
        // without building a candidate or calling the supplier.
        NearestMatchCandidate existing = candidates.get(key);
        ConditionEvaluator.OfferCollectionScore score = conditionEvaluator.scoreOfferCollection(
                snapshot.previewedOffers(),
                conditionTree
        );
        if (!shouldReplace(existing, snapshot, score)) {
            return false;
        }
        // A candidate with matched fields captures the villager's serialized offers and the
        // preview deck. Otherwise only the score and the profession/tier context are kept, with no
        // tags and no deck.
        NearestMatchCandidate proposedCandidate = score.matchedFieldCount() > 0
                ? NearestMatchCandidate.capture(
                        snapshot,
                        conditionTreeKey,
                        score,
                        previewDeckSupplier.get().orElse(null)
                )
                : NearestMatchCandidate.empty(snapshot, conditionTreeKey, score);
        // Re-check atomically in case another candidate was stored meanwhile.
        candidates.compute(
                key,
                (ignored, current) -> shouldReplace(current, snapshot, score) ? proposedCandidate : current
        );
        // Compares by record equality, so this is true when compute kept the proposed candidate,
        // or when an equal candidate was already stored.
        return Objects.equals(candidates.get(key), proposedCandidate);
    }

    /**
     * Looks up by the tree's serialized form, so two trees that serialize to the same string share
     * one candidate.
     */
    Optional<NearestMatchCandidate> candidateFor(UUID villagerUuid, ConditionNode conditionTree) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(conditionTree, "conditionTree");
        return candidateFor(villagerUuid, ConditionTreeCodec.serialize(conditionTree));
    }

    Optional<NearestMatchCandidate> candidateFor(UUID villagerUuid, String conditionTreeKey) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        // Returns an empty Optional when no candidate is stored for this villager and tree key.
        return Optional.ofNullable(candidates.get(new NearestMatchKey(villagerUuid, conditionTreeKey)));
    }

    /**
     * Lists every villager with at least one key, including villagers whose only candidates scored
     * zero. The list is deduplicated and sorted by UUID string for a stable order.
     */
    public List<UUID> villagerUuidsWithCandidates() {
        return candidates.keySet().stream()
                .map(NearestMatchKey::villagerUuid)
                .distinct()
                .sorted(Comparator.comparing(UUID::toString))
                .toList();
    }

    /**
     * Only candidates with matchedScore above zero are exported (see hasAnyMatchedFields), sorted
     * by tree key so the saved order is deterministic.
     */
    public List<PersistentNearestMatchCandidate> snapshotPersistentCandidates(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        return candidates.entrySet().stream()
                .filter(entry -> entry.getKey().villagerUuid().equals(villagerUuid))
                .map(Map.Entry::getValue)
                .filter(NearestMatchCandidate::hasAnyMatchedFields)
                .sorted(Comparator.comparing(NearestMatchCandidate::conditionTreeKey))
                .map(NearestMatchCandidate::toPersistent)
                .toList();
    }

    /**
     * Clears this villager's candidates first, so the given list replaces them rather than
     * merging. A later entry with the same tree key overwrites an earlier one. A null entry throws
     * after earlier entries have already been put.
     */
    public void restorePersistentCandidates(UUID villagerUuid, List<PersistentNearestMatchCandidate> persistentCandidates) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(persistentCandidates, "persistentCandidates");
        clear(villagerUuid);
        for (PersistentNearestMatchCandidate persistentCandidate : persistentCandidates) {
            Objects.requireNonNull(persistentCandidate, "persistentCandidate");
            candidates.put(
                    new NearestMatchKey(villagerUuid, persistentCandidate.conditionTreeKey()),
                    NearestMatchCandidate.fromPersistent(persistentCandidate)
            );
        }
    }

    /**
     * Removes by serialized tree key; returns true only if an entry existed.
     */
    public boolean clearCandidate(UUID villagerUuid, ConditionNode conditionTree) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(conditionTree, "conditionTree");
        return clearCandidate(villagerUuid, ConditionTreeCodec.serialize(conditionTree));
    }

    public boolean clearCandidate(UUID villagerUuid, String conditionTreeKey) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        // Map.remove returns null when the key is absent, so a missing candidate yields false.
        return candidates.remove(new NearestMatchKey(villagerUuid, conditionTreeKey)) != null;
    }

    /**
     * Removes every tree key for this villager, leaving other villagers' candidates untouched.
     */
    public void clear(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        candidates.keySet().removeIf(key -> key.villagerUuid().equals(villagerUuid));
    }

    public void clear() {
        candidates.clear();
    }

    /**
     * Adapter that pulls the profession, tier and score fields out of the snapshot and score for
     * the field-based rule below.
     */
    private boolean shouldReplace(
            NearestMatchCandidate existing,
            LiveVillagerSnapshot snapshot,
            ConditionEvaluator.OfferCollectionScore proposedScore
    ) {
        return shouldReplace(
                existing,
                snapshot.professionId(),
                snapshot.highestUnlockedTier(),
                proposedScore.matchedScore(),
                proposedScore.matchedFieldCount()
        );
    }

    /**
     * Scores and builds a candidate the same way consider does, but stores it whatever the
     * existing candidate's score is.
     */
    boolean forceStore(
            LiveVillagerSnapshot snapshot,
            String conditionTreeKey,
            ConditionNode conditionTree,
            Supplier<Optional<PersistentPreviewDeck>> previewDeckSupplier
    ) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(previewDeckSupplier, "previewDeckSupplier");
        ConditionEvaluator.OfferCollectionScore score = conditionEvaluator.scoreOfferCollection(
                snapshot.previewedOffers(),
                conditionTree
        );
        NearestMatchCandidate forcedCandidate = score.matchedFieldCount() > 0
                ? NearestMatchCandidate.capture(
                        snapshot,
                        conditionTreeKey,
                        score,
                        previewDeckSupplier.get().orElse(null)
                )
                : NearestMatchCandidate.empty(snapshot, conditionTreeKey, score);
        return forceStoreCandidate(snapshot.target().villagerUuid(), forcedCandidate);
    }

    /**
     * Unconditional put. Returns true when no candidate was stored before, or when the previous
     * one is not equal to the new one.
     */
    boolean forceStoreCandidate(UUID villagerUuid, NearestMatchCandidate forcedCandidate) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(forcedCandidate, "forcedCandidate");
        NearestMatchKey key = new NearestMatchKey(villagerUuid, forcedCandidate.conditionTreeKey());
        NearestMatchCandidate previousCandidate = candidates.put(key, forcedCandidate);
        return !Objects.equals(previousCandidate, forcedCandidate);
    }

    /**
     * A change of profession or tier replaces the candidate regardless of score, so scores are
     * only compared within the same profession and tier. Within that context a higher matchedScore
     * wins, and a tied score is broken by more matched fields. Example: existing 2.0 with 1 field,
     * proposed 2.0 with 2 fields, replaces; proposed 1.5 keeps the existing one.
     */
    private boolean shouldReplace(
            NearestMatchCandidate existing,
            String professionId,
            int highestUnlockedTier,
            double matchedScore,
            int matchedFieldCount
    ) {
        if (existing == null) {
            return true;
        }
        if (!existing.professionId().equals(professionId)) {
            return true;
        }
        if (existing.highestUnlockedTier() != highestUnlockedTier) {
            return true;
        }
        if (matchedScore > existing.matchedScore()) {
            return true;
        }
        return matchedScore == existing.matchedScore()
                && matchedFieldCount > existing.matchedFieldCount();
    }

    /**
     * Map key pairing a villager with a serialized condition tree; both parts must be non-null.
     */
    private record NearestMatchKey(UUID villagerUuid, String conditionTreeKey) {
        private NearestMatchKey {
            Objects.requireNonNull(villagerUuid, "villagerUuid");
            Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        }
    }

    /**
     * Stored best-match state: the profession and tier it was scored under, its score and count
     * totals, the villager's serialized offers at capture time, and an optional preview deck (null
     * when absent).
     */
    record NearestMatchCandidate(
            String conditionTreeKey,
            String professionId,
            int highestUnlockedTier,
            double matchedScore,
            double totalScore,
            int matchedFieldCount,
            int totalFieldCount,
            int matchedConditionCount,
            int totalConditionCount,
            List<CompoundTag> visibleOfferTags,
            PersistentPreviewDeck previewDeck
    ) {
        /**
         * Enforces the score invariants for every construction path, including fromPersistent.
         * matchedScore may exceed totalScore by up to 1e-9 to absorb floating-point rounding, so
         * matched 3.0000000001 against total 3.0 is accepted. Totals must be positive, and matched
         * values must lie between zero and their totals.
         */
        NearestMatchCandidate {
            Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
            Objects.requireNonNull(professionId, "professionId");
            if (highestUnlockedTier < 1) {
                throw new IllegalArgumentException("highestUnlockedTier must be >= 1");
            }
            if (matchedScore < 0.0D) {
                throw new IllegalArgumentException("matchedScore must be >= 0");
            }
            if (totalScore <= 0.0D) {
                throw new IllegalArgumentException("totalScore must be > 0");
            }
            if (matchedFieldCount < 0) {
                throw new IllegalArgumentException("matchedFieldCount must be >= 0");
            }
            if (totalFieldCount < 1) {
                throw new IllegalArgumentException("totalFieldCount must be >= 1");
            }
            if (matchedScore > totalScore + 1.0e-9D) {
                throw new IllegalArgumentException("matchedScore cannot exceed totalScore");
            }
            if (matchedFieldCount > totalFieldCount) {
                throw new IllegalArgumentException("matchedFieldCount cannot exceed totalFieldCount");
            }
            if (matchedConditionCount < 0) {
                throw new IllegalArgumentException("matchedConditionCount must be >= 0");
            }
            if (totalConditionCount < 1) {
                throw new IllegalArgumentException("totalConditionCount must be >= 1");
            }
            if (matchedConditionCount > totalConditionCount) {
                throw new IllegalArgumentException("matchedConditionCount cannot exceed totalConditionCount");
            }
            // Copies each tag so the stored list shares no tag objects with the caller. A null
            // list throws at size(), and a null element throws via requireNonNull.
            List<CompoundTag> copiedVisibleOffers = new ArrayList<>(visibleOfferTags.size());
            for (CompoundTag offerTag : visibleOfferTags) {
                copiedVisibleOffers.add(Objects.requireNonNull(offerTag, "offerTag").copy());
            }
            visibleOfferTags = List.copyOf(copiedVisibleOffers);
            // A null deck is kept as null; otherwise the deck is rebuilt through copyPreviewDeck.
            previewDeck = previewDeck == null ? null : copyPreviewDeck(previewDeck);
        }

        /**
         * Serializes the villager entity's current offers through getOffers, not the snapshot's
         * visibleOffers list, so the tags reflect the entity at capture time.
         */
        static NearestMatchCandidate capture(
                LiveVillagerSnapshot snapshot,
                String conditionTreeKey,
                ConditionEvaluator.OfferCollectionScore score,
                PersistentPreviewDeck previewDeck
        ) {
            List<CompoundTag> visibleOfferTags = snapshot.villager().getOffers().stream()
                    .map(Minecraft12111Compat::serializeMerchantOffer)
                    .toList();
            return new NearestMatchCandidate(
                    conditionTreeKey,
                    snapshot.professionId(),
                    snapshot.highestUnlockedTier(),
                    score.matchedScore(),
                    score.totalScore(),
                    score.matchedFieldCount(),
                    score.totalFieldCount(),
                    score.matchedConditionCount(),
                    score.totalConditionCount(),
                    visibleOfferTags,
                    previewDeck
            );
        }

        /**
         * Score-only candidate with no offer tags and no deck, used when nothing matched, so there
         * is no trade state worth restoring.
         */
        static NearestMatchCandidate empty(
                LiveVillagerSnapshot snapshot,
                String conditionTreeKey,
                ConditionEvaluator.OfferCollectionScore score
        ) {
            return new NearestMatchCandidate(
                    conditionTreeKey,
                    snapshot.professionId(),
                    snapshot.highestUnlockedTier(),
                    score.matchedScore(),
                    score.totalScore(),
                    score.matchedFieldCount(),
                    score.totalFieldCount(),
                    score.matchedConditionCount(),
                    score.totalConditionCount(),
                    List.of(),
                    null
            );
        }

        /**
         * Tests matchedScore rather than matchedFieldCount; snapshotPersistentCandidates uses it
         * to decide what is saved.
         */
        boolean hasAnyMatchedFields() {
            return matchedScore > 0.0D;
        }

        /**
         * True only when the snapshot has the same profession and highest unlocked tier the
         * candidate was scored under.
         */
        boolean appliesTo(LiveVillagerSnapshot snapshot) {
            return professionId.equals(snapshot.professionId()) && highestUnlockedTier == snapshot.highestUnlockedTier();
        }

        /**
         * Wraps the nullable deck in an Optional for the persistence record; the offer tags are
         * passed as stored.
         */
        PersistentNearestMatchCandidate toPersistent() {
            return new PersistentNearestMatchCandidate(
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
                    Optional.ofNullable(previewDeck)
            );
        }

        /**
         * Goes through the canonical constructor, so loaded data is validated and copied like
         * freshly captured data; an empty deck Optional becomes null.
         */
        static NearestMatchCandidate fromPersistent(PersistentNearestMatchCandidate persistentCandidate) {
            Objects.requireNonNull(persistentCandidate, "persistentCandidate");
            return new NearestMatchCandidate(
                    persistentCandidate.conditionTreeKey(),
                    persistentCandidate.professionId(),
                    persistentCandidate.highestUnlockedTier(),
                    persistentCandidate.matchedScore(),
                    persistentCandidate.totalScore(),
                    persistentCandidate.matchedFieldCount(),
                    persistentCandidate.totalFieldCount(),
                    persistentCandidate.matchedConditionCount(),
                    persistentCandidate.totalConditionCount(),
                    persistentCandidate.visibleOfferTags(),
                    persistentCandidate.persistentPreviewDeck().orElse(null)
            );
        }

        /**
         * Builds a new deck and a new entry list from the accessor values of the given deck and
         * its entries.
         */
        private static PersistentPreviewDeck copyPreviewDeck(PersistentPreviewDeck previewDeck) {
            return new PersistentPreviewDeck(
                    previewDeck.professionId(),
                    previewDeck.entries().stream()
                            .map(entry -> new PersistentPreviewEntry(entry.offerTag(), entry.tier(), entry.slotInTier()))
                            .toList()
            );
        }
    }
}
