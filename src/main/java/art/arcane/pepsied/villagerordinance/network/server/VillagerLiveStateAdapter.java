/*
 * Builds live snapshots of a villager's trades, a tiered preview of the offers it would unlock at
 * higher levels, and its point-of-interest and retraining debug state. It also keeps a
 * per-villager in-memory store of simulated previews, which doubles as the persistent preview
 * store. A preview is produced by setting the villager to each level from 1 upward, installing a
 * scratch offer list, invoking updateTrades reflectively and recording what it appends, then
 * restoring the villager. Snapshots go through ensurePreviewCache, which reuses the locked-trade
 * cache service's cache while its visible rows still match the live offers. Otherwise it rebuilds
 * the cache from a stored, repaired or freshly simulated preview. Rerolls, level-ups and rollbacks
 * rewrite the live offers through the trade regenerator and then rebuild the cache, so preview,
 * cache and live offer list line up row by row by absolute index.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewDeck;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewEntry;
import art.arcane.pepsied.villagerordinance.persistence.PersistentPreviewStore;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.poi.PoiDebugSnapshot;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerDetrainState;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerJobSiteState;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerSocialState;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerTradeProgressState;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Implements the persistent preview store over the in-memory map, serializing offers to tags when
 * a deck is taken out and deserializing them when one is put back.
 */
final class VillagerLiveStateAdapter implements PersistentPreviewStore {
    /**
     * Highest villager level that is previewed. Simulations run from tier 1 up to this value, and
     * a snapshot already at this tier has nothing left to complete.
     */
    private static final int MAX_PREVIEWED_TIER = 5;
    /**
     * Resolved by name through the runtime compat helper once, when the class loads. Each
     * simulation loop invokes it reflectively, and a ReflectiveOperationException from that call
     * makes the simulation return null.
     */
    private static final Method UPDATE_TRADES = VillagerRuntimeCompat.resolveVillagerMethodWithOptionalServerLevel("updateTrades");

    private final LockedTradeCacheService lockedTradeCacheService;
    private final VillagerLiveTradeRegenerator liveTradeRegenerator;
    /**
     * Keyed by villager UUID. Each value ties a preview to the profession it was built for, and
     * the readers here compare that profession with the villager's current one before using the
     * entries.
     */
    private final Map<UUID, StoredPreview> storedPreviews = new ConcurrentHashMap<>();

    VillagerLiveStateAdapter(
            LockedTradeCacheService lockedTradeCacheService,
            VillagerLiveTradeRegenerator liveTradeRegenerator
    ) {
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        this.liveTradeRegenerator = Objects.requireNonNull(liveTradeRegenerator, "liveTradeRegenerator");
    }

    /**
     * Drops only the stored previews; caches held by the locked-trade cache service are left
     * alone.
     */
    void clear() {
        clearPersistentPreviews();
    }

    @Override
    public Optional<PersistentPreviewDeck> snapshotPersistentPreview(UUID villagerUuid) {
        // Empty when nothing is stored for the UUID. Otherwise each entry's offer is serialized
        // through the compat layer in stored row order, keeping its tier and slot, and the stored
        // profession id is copied without being checked against any live villager.
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        StoredPreview preview = storedPreviews.get(villagerUuid);
        return Optional.ofNullable(preview)
                .map(stored -> new PersistentPreviewDeck(
                        stored.professionId(),
                        stored.preview().entries().stream()
                                .map(entry -> new PersistentPreviewEntry(
                                        Minecraft12111Compat.serializeMerchantOffer(entry.offer()),
                                        entry.tier(),
                                        entry.slotInTier()
                                ))
                                .toList()
                ));
    }

    @Override
    public List<UUID> villagerUuidsWithPersistentPreview() {
        // Sorted by the UUID's string form, so callers get a repeatable order whatever the
        // concurrent map's iteration order.
        return storedPreviews.keySet().stream()
                .sorted((left, right) -> left.toString().compareTo(right.toString()))
                .toList();
    }

    @Override
    public void restorePersistentPreview(UUID villagerUuid, PersistentPreviewDeck previewDeck) {
        // Replaces any preview already stored for the UUID. Offers are deserialized in deck order,
        // so entry position becomes the row index. The unlocked count is recorded as 0; the
        // methods here that need a stored preview's unlocked count derive it from entry tiers
        // through unlockedOfferCount instead.
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(previewDeck, "previewDeck");
        storedPreviews.put(
                villagerUuid,
                new StoredPreview(
                        previewDeck.professionId(),
                        new SimulatedPreview(
                                previewDeck.entries().stream()
                                        .map(entry -> new SimulatedPreviewEntry(
                                                Minecraft12111Compat.deserializeMerchantOffer(entry.offerTag()),
                                                entry.tier(),
                                                entry.slotInTier()
                                        ))
                                        .toList(),
                                0
                        )
                )
        );
    }

    @Override
    public void clearPersistentPreviews() {
        storedPreviews.clear();
    }

    /**
     * Removing a UUID that has no stored preview changes nothing.
     */
    void clearPersistentPreview(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        storedPreviews.remove(villagerUuid);
    }

    /**
     * Searches the level whose dimension id matches the target first, then every other level, so a
     * villager that has left the recorded dimension is still found. Returns empty when no level
     * holds it.
     */
    Optional<LiveVillagerSnapshot> resolve(MinecraftServer server, VillagerTarget target) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(target, "target");
        ServerLevel preferredLevel = null;
        for (ServerLevel level : server.getAllLevels()) {
            if (level.dimension().identifier().toString().equals(target.worldPosition().dimensionId())) {
                preferredLevel = level;
                break;
            }
        }
        Optional<LiveVillagerSnapshot> preferred = preferredLevel == null
                ? Optional.empty()
                : resolve(preferredLevel, target);
        if (preferred.isPresent()) {
            return preferred;
        }
        // The second pass skips the preferred level, which was already searched. When no level
        // matched the id, every level is searched here.
        for (ServerLevel level : server.getAllLevels()) {
            if (preferredLevel != null && level.dimension() == preferredLevel.dimension()) {
                continue;
            }
            Optional<LiveVillagerSnapshot> resolved = resolve(level, target);
            if (resolved.isPresent()) {
                return resolved;
            }
        }
        return Optional.empty();
    }

    /**
     * Building the snapshot may rebuild the preview cache and may replace the villager's live
     * offers, so resolving is not read-only.
     */
    private Optional<LiveVillagerSnapshot> resolve(ServerLevel level, VillagerTarget target) {
        Villager villager = findVillager(level, target);
        return villager == null ? Optional.empty() : Optional.of(snapshot(villager));
    }

    /**
     * The tier is clamped to at least 1, so villager data at level 0 reports tier 1.
     * ensurePreviewCache must run before the private snapshot, because visible rows take their
     * tier and slot from the cache it returns and it may rewrite the live offers.
     */
    LiveVillagerSnapshot snapshot(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        VillagerTarget target = villagerTarget(villager);
        String professionId = professionId(villager);
        int highestUnlockedTier = Math.max(1, villager.getVillagerData().level());
        LockedTradeCache previewCache = ensurePreviewCache(villager, professionId, highestUnlockedTier);
        return snapshot(villager, target, professionId, highestUnlockedTier, previewCache);
    }

    /**
     * Rerolls against the full preview depth of MAX_PREVIEWED_TIER.
     */
    LiveVillagerSnapshot rerollAndSnapshot(Villager villager) {
        return rerollAndSnapshot(villager, MAX_PREVIEWED_TIER);
    }

    LiveVillagerSnapshot rerollAndSnapshot(Villager villager, int maxPreviewTier) {
        Objects.requireNonNull(villager, "villager");
        String professionId = professionId(villager);
        int highestUnlockedTier = Math.max(1, villager.getVillagerData().level());
        // The requested depth is capped at MAX_PREVIEWED_TIER and raised to the unlocked tier.
        // With tier 2 unlocked, a request of 3 gives 3, a request of 9 gives 5 and a request of 1
        // gives 2, so the unlocked tiers are always simulated.
        int normalizedMaxPreviewTier = Math.max(highestUnlockedTier, Math.min(maxPreviewTier, MAX_PREVIEWED_TIER));
        SimulatedPreview simulatedPreview = simulatePreview(villager, highestUnlockedTier, normalizedMaxPreviewTier);
        // The fresh simulation is used only if it yields rows and at least one unlocked row. On
        // failure (reflection error, unemployed or nitwit profession) or an empty result, the
        // regenerator's own reroll runs and the stored preview is dropped. The following snapshot
        // then rebuilds the cache from the rerolled offers.
        if (simulatedPreview == null || simulatedPreview.entries().isEmpty() || simulatedPreview.unlockedOfferCount() < 1) {
            liveTradeRegenerator.reroll(villager);
            storedPreviews.remove(villager.getUUID());
            return snapshot(villager);
        }
        storedPreviews.put(
                villager.getUUID(),
                new StoredPreview(professionId, simulatedPreview)
        );
        // The live offers are replaced with the simulation's unlocked entries, in entry order,
        // before the cache is rebuilt. This order matters because previewedOffers reads the live
        // list to decide which rows are VISIBLE and which offer each of them shows.
        liveTradeRegenerator.overrideOffers(villager, unlockedOffers(simulatedPreview, highestUnlockedTier));
        LockedTradeCache previewCache = lockedTradeCacheService.rebuildCache(
                villager.getUUID(),
                professionId,
                highestUnlockedTier,
                previewedOffers(villager, simulatedPreview)
        );
        // The snapshot is built straight from the rebuilt cache, bypassing the reuse checks in
        // ensurePreviewCache.
        return snapshot(villager, villagerTarget(villager), professionId, highestUnlockedTier, previewCache);
    }

    LiveVillagerSnapshot completeFullPreview(LiveVillagerSnapshot liveSnapshot) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        // Extends the preview up to MAX_PREVIEWED_TIER without touching the live offers. A
        // snapshot already at that tier, or one whose completion returns null, comes back
        // unchanged.
        if (liveSnapshot.highestUnlockedTier() >= MAX_PREVIEWED_TIER) {
            return liveSnapshot;
        }
        SimulatedPreview completedPreview = completePreviewFromCurrentState(liveSnapshot);
        if (completedPreview == null) {
            return liveSnapshot;
        }
        // The completed preview replaces the stored one, and the cache is rebuilt at the same
        // unlocked tier. Visible rows therefore still come from the live offers, and only the
        // locked rows come from the completed preview.
        storedPreviews.put(
                liveSnapshot.target().villagerUuid(),
                new StoredPreview(liveSnapshot.professionId(), completedPreview)
        );
        LockedTradeCache previewCache = lockedTradeCacheService.rebuildCache(
                liveSnapshot.target().villagerUuid(),
                liveSnapshot.professionId(),
                liveSnapshot.highestUnlockedTier(),
                previewedOffers(liveSnapshot.villager(), completedPreview)
        );
        return snapshot(
                liveSnapshot.villager(),
                liveSnapshot.target(),
                liveSnapshot.professionId(),
                liveSnapshot.highestUnlockedTier(),
                previewCache
        );
    }

    Optional<PersistentPreviewDeck> snapshotCompletedPreviewDeck(LiveVillagerSnapshot liveSnapshot) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        // Runs the same completion as completeFullPreview but stores nothing. At the top tier, or
        // when completion returns null, it falls back to whatever deck is already stored, which
        // may be empty.
        if (liveSnapshot.highestUnlockedTier() >= MAX_PREVIEWED_TIER) {
            return snapshotPersistentPreview(liveSnapshot.target().villagerUuid());
        }

        SimulatedPreview completedPreview = completePreviewFromCurrentState(liveSnapshot);
        if (completedPreview == null) {
            return snapshotPersistentPreview(liveSnapshot.target().villagerUuid());
        }
        return Optional.of(persistentPreviewDeck(liveSnapshot.professionId(), completedPreview));
    }

    LiveVillagerSnapshot restoreRollbackSnapshot(
            Villager villager,
            MerchantOffers visibleOffers,
            PersistentPreviewDeck previewDeck
    ) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(visibleOffers, "visibleOffers");

        // previewDeck may be null; visibleOffers may not.
        MerchantOffers currentOffers = villager.getOffers();
        // Following shouldOverrideRollbackVisibleOffers, the rollback offers replace the live ones
        // only when the villager has none or has the same number.
        boolean overrideVisibleOffers = shouldOverrideRollbackVisibleOffers(currentOffers.size(), visibleOffers.size());
        if (overrideVisibleOffers) {
            liveTradeRegenerator.overrideOffers(villager, visibleOffers);
        }

        if (previewDeck != null) {
            // The deck is put into the store through the same path used on load. It is kept only
            // if its profession matches the villager's current one; otherwise it is removed, and
            // the normal snapshot path rebuilds the cache from the live offers.
            restorePersistentPreview(villager.getUUID(), previewDeck);
            String professionId = professionId(villager);
            int highestUnlockedTier = Math.max(1, villager.getVillagerData().level());
            StoredPreview storedPreview = storedPreviews.get(villager.getUUID());
            if (storedPreview != null && storedPreview.professionId().equals(professionId)) {
                LockedTradeCache previewCache = lockedTradeCacheService.rebuildCache(
                        villager.getUUID(),
                        professionId,
                        highestUnlockedTier,
                        previewedOffers(villager, storedPreview.preview())
                );
                return snapshot(villager, villagerTarget(villager), professionId, highestUnlockedTier, previewCache);
            }
            clearPersistentPreview(villager.getUUID());
        }

        return snapshot(villager);
    }

    /**
     * Both counts must be non-negative, or an IllegalArgumentException is thrown. Returns true
     * only when the rollback has offers and the live list is empty or the same size. Examples:
     * current 0 with rollback 3 gives true, 4 with 4 gives true, 6 with 4 gives false, and any
     * current count with rollback 0 gives false.
     */
    static boolean shouldOverrideRollbackVisibleOffers(int currentVisibleOfferCount, int rollbackVisibleOfferCount) {
        if (currentVisibleOfferCount < 0) {
            throw new IllegalArgumentException("currentVisibleOfferCount must be >= 0");
        }
        if (rollbackVisibleOfferCount < 0) {
            throw new IllegalArgumentException("rollbackVisibleOfferCount must be >= 0");
        }
        return rollbackVisibleOfferCount > 0
                && (currentVisibleOfferCount == 0 || currentVisibleOfferCount == rollbackVisibleOfferCount);
    }

    private LiveVillagerSnapshot snapshot(
            Villager villager,
            VillagerTarget target,
            String professionId,
            int highestUnlockedTier,
            LockedTradeCache previewCache
    ) {

        // Visible rows are computed first, because the previewed list lays them over the cache's
        // rows by index. The POI and detrain parts read the villager directly and do not depend on
        // the cache.
        List<OfferSnapshot> visibleOffers = visibleOffers(villager, highestUnlockedTier, previewCache);
        List<OfferSnapshot> previewedOffers = mergeCurrentVisibleOffers(previewCache, visibleOffers);
        PoiDebugSnapshot poiDebugSnapshot = poiDebugSnapshot(villager, target, professionId, highestUnlockedTier);
        VillagerDetrainState detrainState = detrainState(villager, professionId);
        return new LiveVillagerSnapshot(
                villager,
                target,
                professionId,
                highestUnlockedTier,
                visibleOffers,
                previewedOffers,
                poiDebugSnapshot,
                detrainState
        );
    }

    /**
     * The fast path uses the numeric entity id only in the target's own dimension, and only if
     * that entity is a Villager carrying the target UUID, since a numeric id alone may name
     * another entity. Otherwise it looks the villager up by UUID in this level. Returns null for a
     * null level or when neither lookup finds a Villager.
     */
    private Villager findVillager(ServerLevel level, VillagerTarget target) {
        if (level == null) {
            return null;
        }
        if (
                level.dimension().identifier().toString().equals(target.worldPosition().dimensionId())
                        && level.getEntity(target.entityId()) instanceof Villager villager
                        && villager.getUUID().equals(target.villagerUuid())
        ) {
            return villager;
        }
        return level.getEntity(target.villagerUuid()) instanceof Villager villager ? villager : null;
    }

    /**
     * Captures the UUID, current numeric id, dimension id and block position from the live entity,
     * so returned snapshots carry current coordinates rather than those of the caller's target.
     */
    private VillagerTarget villagerTarget(Villager villager) {
        BlockPos blockPos = villager.blockPosition();
        return new VillagerTarget(
                villager.getUUID(),
                villager.getId(),
                new VillagerTarget.WorldPosition(
                        villager.level().dimension().identifier().toString(),
                        blockPos.getX(),
                        blockPos.getY(),
                        blockPos.getZ()
                )
        );
    }

    /**
     * Yields minecraft:unknown when the compat layer returns no id for the profession.
     */
    private String professionId(Villager villager) {
        return resourceLocationString(Minecraft12111Compat.professionId(villager.getVillagerData().profession()));
    }

    private List<OfferSnapshot> visibleOffers(
            Villager villager,
            int highestUnlockedTier,
            LockedTradeCache previewCache
    ) {
        MerchantOffers offers = villager.getOffers();
        // An empty live list returns an empty result without consulting the cache.
        if (offers.isEmpty()) {
            return List.of();
        }

        List<OfferSnapshot> cachedVisibleOffers = previewCache.unlockToTier(highestUnlockedTier).visibleOffers();
        // Cached metadata is reused only when the cache's visible row count at this tier equals
        // the live count. Rows are then paired by position without checking the items;
        // cacheMatchesLiveVisibleOffers does that comparison.
        boolean useCachedMeta = cachedVisibleOffers.size() == offers.size();
        // Without matching cached metadata, spread the offers evenly across the unlocked tiers.
        int offersPerTier = Math.max(1, (int) Math.ceil((double) offers.size() / highestUnlockedTier));
        List<OfferSnapshot> snapshots = new ArrayList<>(offers.size());
        for (int absoluteRowIndex = 0; absoluteRowIndex < offers.size(); absoluteRowIndex++) {
            MerchantOffer offer = offers.get(absoluteRowIndex);
            OfferMeta meta;
            if (useCachedMeta) {
                meta = cachedVisibleOffers.get(absoluteRowIndex).meta().withVisibility(OfferVisibility.VISIBLE);
            } else {
                // Example with 7 live offers at tier 3: offersPerTier is ceil(7/3) = 3, rows 0-2
                // get tier 1, rows 3-5 tier 2, and row 6 tier 3 slot 0. With 2 offers at tier 3,
                // offersPerTier is 1, so the rows go to tiers 1 and 2 and tier 3 stays empty.
                int tier = Math.min(highestUnlockedTier, (absoluteRowIndex / offersPerTier) + 1);
                int slotInTier = absoluteRowIndex - ((tier - 1) * offersPerTier);
                meta = new OfferMeta(OfferVisibility.VISIBLE, absoluteRowIndex, tier, slotInTier);
            }
            snapshots.add(offerSnapshot(offer, meta));
        }
        return List.copyOf(snapshots);
    }

    private LockedTradeCache ensurePreviewCache(
            Villager villager,
            String professionId,
            int highestUnlockedTier
    ) {
        // The service's cache is reused only when it is for the same profession, previews at least
        // this tier, was not unlocked beyond it, and its visible rows still match the live offers
        // by trade identity. Every other case falls through to a rebuild.
        UUID villagerUuid = villager.getUUID();
        Optional<LockedTradeCache> existing = lockedTradeCacheService.cacheFor(villagerUuid);
        if (existing.isPresent()) {
            LockedTradeCache cache = existing.get();
            if (!cache.professionId().equals(professionId)) {
                // A profession change also drops the stored preview, so the rebuild below cannot
                // reuse trades simulated for the old profession.
                storedPreviews.remove(villagerUuid);
            } else if (cache.maxPreviewedTier() >= highestUnlockedTier
                    && cache.highestUnlockedTier() <= highestUnlockedTier
            ) {
                // After a level-up, the stored preview's newly unlocked rows are merged into the
                // live offers before the cache check. When the sync declines, the live offers stay
                // as they are and the identity check decides.
                boolean unlockedTierAdvanced = highestUnlockedTier > cache.highestUnlockedTier();
                if (unlockedTierAdvanced) {
                    synchronizeStoredPreviewAfterLevelUp(villager, cache.highestUnlockedTier());
                }
                // The service's unlocked copy is preferred. The local cache's own unlockToTier is
                // used only when the service returns nothing.
                LockedTradeCache effectiveCache = lockedTradeCacheService.unlockToTier(villagerUuid, highestUnlockedTier)
                        .orElseGet(() -> cache.unlockToTier(highestUnlockedTier));
                if (cacheMatchesLiveVisibleOffers(villager, highestUnlockedTier, effectiveCache)) {
                    return effectiveCache;
                }
            }
        }

        // Rebuild path: previewed rows come from a stored, repaired or freshly simulated preview,
        // or from an even spread of the live offers, and the service's cache for this villager is
        // rebuilt from them.
        List<OfferSnapshot> rebuiltPreviewedOffers = rebuildPreviewedOffers(villager, professionId, highestUnlockedTier);
        return lockedTradeCacheService.rebuildCache(villagerUuid, professionId, highestUnlockedTier, rebuiltPreviewedOffers);
    }

    boolean synchronizeStoredPreviewAfterLevelUp(Villager villager, int previousHighestUnlockedTier) {
        Objects.requireNonNull(villager, "villager");
        // A previous tier of 0 is accepted. Returns false without changing anything when the
        // villager gained no tier, has no stored preview for its current profession, or the counts
        // fail shouldSynchronizeStoredPreviewAfterLevelUp.
        if (previousHighestUnlockedTier < 0) {
            throw new IllegalArgumentException("previousHighestUnlockedTier must be >= 0");
        }

        int highestUnlockedTier = Math.max(1, villager.getVillagerData().level());
        if (highestUnlockedTier <= previousHighestUnlockedTier) {
            return false;
        }

        String professionId = professionId(villager);
        StoredPreview storedPreview = storedPreviews.get(villager.getUUID());
        if (storedPreview == null || !storedPreview.professionId().equals(professionId)) {
            return false;
        }

        MerchantOffers actualOffers = villager.getOffers();
        // Both counts come from entry tiers in the stored preview. Example: two tier-1 and two
        // tier-2 entries, going from tier 1 to 2, give previous 2 and current 4.
        int previousVisibleCount = unlockedOfferCount(storedPreview.preview(), previousHighestUnlockedTier);
        int currentVisibleCount = unlockedOfferCount(storedPreview.preview(), highestUnlockedTier);
        if (!shouldSynchronizeStoredPreviewAfterLevelUp(
                previousVisibleCount,
                currentVisibleCount,
                actualOffers.size(),
                storedPreview.preview().entries().size()
        )) {
            return false;
        }

        // Keep the already unlocked live offers and append the newly unlocked offers from the stored preview.
        MerchantOffers mergedOffers = new MerchantOffers();
        // Rows below the previous count come from the live offers, keeping their uses and price
        // changes. Rows up to the current count come from the stored preview, whose entries are
        // ordered by tier when simulation built them.
        for (int absoluteRowIndex = 0; absoluteRowIndex < previousVisibleCount; absoluteRowIndex++) {
            mergedOffers.add(copyOffer(actualOffers.get(absoluteRowIndex)));
        }
        for (int absoluteRowIndex = previousVisibleCount; absoluteRowIndex < currentVisibleCount; absoluteRowIndex++) {
            mergedOffers.add(copyOffer(storedPreview.preview().entries().get(absoluteRowIndex).offer()));
        }
        if (mergedOffers.size() != currentVisibleCount) {
            return false;
        }

        // Any live rows past the previous count are replaced by the stored ones. The override
        // comes before the cache rebuild because previewedOffers reads the live list to mark rows
        // as visible.
        liveTradeRegenerator.overrideOffers(villager, mergedOffers);
        lockedTradeCacheService.rebuildCache(
                villager.getUUID(),
                professionId,
                highestUnlockedTier,
                previewedOffers(villager, storedPreview.preview())
        );
        return true;
    }

    private List<OfferSnapshot> rebuildPreviewedOffers(
            Villager villager,
            String professionId,
            int highestUnlockedTier
    ) {
        MerchantOffers actualOffers = villager.getOffers();
        // A villager with no offers keeps no stored preview.
        if (actualOffers.isEmpty()) {
            storedPreviews.remove(villager.getUUID());
            return List.of();
        }

        StoredPreview storedPreview = storedPreviews.get(villager.getUUID());
        // When the stored preview's unlocked rows equal the live rows by trade identity, it is
        // reused unchanged.
        if (
                storedPreview != null
                        && storedPreview.professionId().equals(professionId)
                        && storedPreviewMatchesCurrentVisibleOffers(villager, highestUnlockedTier, storedPreview.preview())
        ) {
            return previewedOffers(villager, storedPreview.preview());
        }

        if (storedPreview != null && storedPreview.professionId().equals(professionId)) {
            // Same profession but mismatched rows: the code tries to keep a matching live prefix
            // and refill the remaining rows from the stored preview. On success the live offers
            // are replaced and the stored preview is reused.
            MerchantOffers repairedLevelUpOffers = repairStoredPreviewAfterUnexpectedLevelUp(
                    villager,
                    highestUnlockedTier,
                    storedPreview.preview()
            );
            if (repairedLevelUpOffers != null) {
                liveTradeRegenerator.overrideOffers(villager, repairedLevelUpOffers);
                return previewedOffers(villager, storedPreview.preview());
            }
            // Otherwise the stored preview is reused if it has at least as many entries as the
            // villager has offers, even though its rows differ. previewedOffers then shows the
            // live offers in visible rows and stored entries only in locked rows.
            if (shouldFallbackToStoredPreviewAfterRebuildFailure(actualOffers.size(), storedPreview.preview().entries().size())) {
                return previewedOffers(villager, storedPreview.preview());
            }
        }

        // A fresh simulation is accepted only when its unlocked count equals the live offer count.
        // Its unlocked trades need not equal the live ones, because previewedOffers takes visible
        // rows from the live list, so only its locked rows are shown.
        SimulatedPreview simulatedPreview = simulatePreview(villager, highestUnlockedTier);
        if (
                simulatedPreview == null
                        || simulatedPreview.entries().isEmpty()
                        || simulatedPreview.unlockedOfferCount() != actualOffers.size()
        ) {
            // The stored-preview fallback is checked once more with the same rule before giving
            // up.
            if (storedPreview != null
                    && storedPreview.professionId().equals(professionId)
                    && shouldFallbackToStoredPreviewAfterRebuildFailure(actualOffers.size(), storedPreview.preview().entries().size())) {
                return previewedOffers(villager, storedPreview.preview());
            }
            // Last resort: no stored preview, and visibleOffers spreads the live rows evenly
            // across the unlocked tiers against an empty cache, so the result has no locked rows.
            storedPreviews.remove(villager.getUUID());
            return List.copyOf(
                    visibleOffers(
                            villager,
                            highestUnlockedTier,
                            LockedTradeCache.create(villager.getUUID(), professionId, highestUnlockedTier, List.of())
                    )
            );
        }

        storedPreviews.put(
                villager.getUUID(),
                new StoredPreview(professionId, simulatedPreview)
        );
        return previewedOffers(villager, simulatedPreview);
    }

    private boolean storedPreviewMatchesCurrentVisibleOffers(
            Villager villager,
            int highestUnlockedTier,
            SimulatedPreview simulatedPreview
    ) {
        MerchantOffers actualOffers = villager.getOffers();
        int visibleOfferCount = unlockedOfferCount(simulatedPreview, highestUnlockedTier);
        // Counts must agree first: the live size must equal the number of stored entries at or
        // below the tier. Both sides then receive identical metadata per row, so the comparison
        // reduces to the items and base price of each row.
        if (actualOffers.size() != visibleOfferCount) {
            return false;
        }

        List<OfferSnapshot> currentVisibleOffers = new ArrayList<>(visibleOfferCount);
        List<OfferSnapshot> storedVisibleOffers = new ArrayList<>(visibleOfferCount);
        for (int absoluteRowIndex = 0; absoluteRowIndex < visibleOfferCount; absoluteRowIndex++) {
            SimulatedPreviewEntry entry = simulatedPreview.entries().get(absoluteRowIndex);
            OfferMeta meta = new OfferMeta(
                    OfferVisibility.VISIBLE,
                    absoluteRowIndex,
                    entry.tier(),
                    entry.slotInTier()
            );
            currentVisibleOffers.add(offerSnapshot(actualOffers.get(absoluteRowIndex), meta));
            storedVisibleOffers.add(offerSnapshot(entry.offer(), meta));
        }
        return sameVisibleTradeIdentities(currentVisibleOffers, storedVisibleOffers);
    }

    private MerchantOffers repairStoredPreviewAfterUnexpectedLevelUp(
            Villager villager,
            int highestUnlockedTier,
            SimulatedPreview simulatedPreview
    ) {
        MerchantOffers actualOffers = villager.getOffers();
        int currentVisibleCount = actualOffers.size();
        int storedVisibleCount = unlockedOfferCount(simulatedPreview, highestUnlockedTier);
        // Handles a villager whose tier rose without synchronization: the live count already
        // equals the stored unlocked count, but rows past some earlier tier boundary differ.
        // Returns null when there are no offers, the counts differ, the stored entries are too
        // few, every row already matches, or no earlier-tier prefix matches.
        if (currentVisibleCount < 1
                || currentVisibleCount != storedVisibleCount
                || simulatedPreview.entries().size() < currentVisibleCount) {
            return null;
        }

        List<OfferSnapshot> currentVisibleOffers = new ArrayList<>(currentVisibleCount);
        List<OfferSnapshot> storedVisibleOffers = new ArrayList<>(currentVisibleCount);
        for (int absoluteRowIndex = 0; absoluteRowIndex < currentVisibleCount; absoluteRowIndex++) {
            SimulatedPreviewEntry entry = simulatedPreview.entries().get(absoluteRowIndex);
            OfferMeta meta = new OfferMeta(OfferVisibility.VISIBLE, absoluteRowIndex, entry.tier(), entry.slotInTier());
            currentVisibleOffers.add(offerSnapshot(actualOffers.get(absoluteRowIndex), meta));
            storedVisibleOffers.add(offerSnapshot(entry.offer(), meta));
        }

        // Candidates are the stored unlocked counts at each lower tier, kept only when strictly
        // between 0 and the live count. Repeats, from tiers with no entries, do not change the
        // result because the best candidate is a maximum.
        List<Integer> candidatePreviousVisibleCounts = new ArrayList<>();
        for (int tier = 1; tier < highestUnlockedTier; tier++) {
            int previousVisibleCount = unlockedOfferCount(simulatedPreview, tier);
            if (previousVisibleCount > 0 && previousVisibleCount < currentVisibleCount) {
                candidatePreviousVisibleCounts.add(previousVisibleCount);
            }
        }

        int repairPrefixCount = findStoredPreviewRepairPrefixCount(
                currentVisibleOffers,
                storedVisibleOffers,
                candidatePreviousVisibleCounts
        );
        if (repairPrefixCount < 0) {
            return null;
        }

        // Example: 6 live rows, candidates 2 and 4, and only the first 2 rows match. Rows 0-1 stay
        // live and rows 2-5 come from the stored preview.
        MerchantOffers repairedOffers = new MerchantOffers();
        for (int absoluteRowIndex = 0; absoluteRowIndex < repairPrefixCount; absoluteRowIndex++) {
            repairedOffers.add(copyOffer(actualOffers.get(absoluteRowIndex)));
        }
        for (int absoluteRowIndex = repairPrefixCount; absoluteRowIndex < currentVisibleCount; absoluteRowIndex++) {
            repairedOffers.add(copyOffer(simulatedPreview.entries().get(absoluteRowIndex).offer()));
        }
        return repairedOffers.size() == currentVisibleCount ? repairedOffers : null;
    }

    private List<OfferSnapshot> previewedOffers(Villager villager, SimulatedPreview simulatedPreview) {
        // Produces one row per stored entry. Rows that exist in the live list are VISIBLE and show
        // the live offer, with its current uses and price; the rest are LOCKED and show the stored
        // offer. Tier and slot always come from the entry, and live offers beyond the preview's
        // length are left out.
        MerchantOffers actualOffers = villager.getOffers();
        List<OfferSnapshot> previewedOffers = new ArrayList<>(simulatedPreview.entries().size());
        for (int absoluteRowIndex = 0; absoluteRowIndex < simulatedPreview.entries().size(); absoluteRowIndex++) {
            SimulatedPreviewEntry entry = simulatedPreview.entries().get(absoluteRowIndex);
            MerchantOffer sourceOffer = absoluteRowIndex < actualOffers.size()
                    ? actualOffers.get(absoluteRowIndex)
                    : entry.offer();
            OfferVisibility visibility = absoluteRowIndex < actualOffers.size()
                    ? OfferVisibility.VISIBLE
                    : OfferVisibility.LOCKED;
            previewedOffers.add(offerSnapshot(
                    sourceOffer,
                    new OfferMeta(visibility, absoluteRowIndex, entry.tier(), entry.slotInTier())
            ));
        }
        return List.copyOf(previewedOffers);
    }

    private MerchantOffers unlockedOffers(SimulatedPreview simulatedPreview, int highestUnlockedTier) {
        // Selects entries by tier and keeps their order, so the result equals the preview's first
        // rows when entries are ordered by tier, as simulation produces them.
        MerchantOffers unlockedOffers = new MerchantOffers();
        for (SimulatedPreviewEntry entry : simulatedPreview.entries()) {
            if (entry.tier() <= highestUnlockedTier) {
                unlockedOffers.add(copyOffer(entry.offer()));
            }
        }
        return unlockedOffers;
    }

    static boolean shouldSynchronizeStoredPreviewAfterLevelUp(
            int previousVisibleCount,
            int currentVisibleCount,
            int actualOfferCount,
            int storedPreviewEntryCount
    ) {
        // All four counts must be non-negative. Returns true only when the level-up unlocks more
        // stored rows, the live list still holds the previously unlocked rows, and the preview has
        // entries for the new count. Example: previous 2, current 4, live 3, stored 10 gives true;
        // with live 1 it gives false.
        if (previousVisibleCount < 0) {
            throw new IllegalArgumentException("previousVisibleCount must be >= 0");
        }
        if (currentVisibleCount < 0) {
            throw new IllegalArgumentException("currentVisibleCount must be >= 0");
        }
        if (actualOfferCount < 0) {
            throw new IllegalArgumentException("actualOfferCount must be >= 0");
        }
        if (storedPreviewEntryCount < 0) {
            throw new IllegalArgumentException("storedPreviewEntryCount must be >= 0");
        }
        return currentVisibleCount > previousVisibleCount
                && actualOfferCount >= previousVisibleCount
                && storedPreviewEntryCount >= currentVisibleCount;
    }

    static boolean shouldFallbackToStoredPreviewAfterRebuildFailure(
            int actualOfferCount,
            int storedPreviewEntryCount
    ) {
        // Returns true when the villager has offers and the stored preview covers at least that
        // many rows. Example: 3 live and 8 stored gives true; 0 live, or 5 live with 4 stored,
        // gives false.
        if (actualOfferCount < 0) {
            throw new IllegalArgumentException("actualOfferCount must be >= 0");
        }
        if (storedPreviewEntryCount < 0) {
            throw new IllegalArgumentException("storedPreviewEntryCount must be >= 0");
        }
        return actualOfferCount > 0 && storedPreviewEntryCount >= actualOfferCount;
    }

    static boolean sameVisibleTradeIdentities(List<OfferSnapshot> currentVisibleOffers, List<OfferSnapshot> storedVisibleOffers) {
        // Compared pairwise in order. Lists of different length never match, and two empty lists
        // match.
        Objects.requireNonNull(currentVisibleOffers, "currentVisibleOffers");
        Objects.requireNonNull(storedVisibleOffers, "storedVisibleOffers");
        if (currentVisibleOffers.size() != storedVisibleOffers.size()) {
            return false;
        }

        for (int offerIndex = 0; offerIndex < currentVisibleOffers.size(); offerIndex++) {
            if (!sameTradeIdentity(currentVisibleOffers.get(offerIndex), storedVisibleOffers.get(offerIndex))) {
                return false;
            }
        }
        return true;
    }

    static int findStoredPreviewRepairPrefixCount(
            List<OfferSnapshot> currentVisibleOffers,
            List<OfferSnapshot> storedVisibleOffers,
            List<Integer> candidatePreviousVisibleCounts
    ) {
        // Returns -1 when the lists differ in length or already match in full, since then there is
        // nothing to repair. Otherwise it returns the largest candidate strictly between 0 and the
        // list size whose prefix matches, or -1 if none does. Example: size 6, candidates [2, 4],
        // prefix 2 matches and prefix 4 does not, result 2.
        Objects.requireNonNull(currentVisibleOffers, "currentVisibleOffers");
        Objects.requireNonNull(storedVisibleOffers, "storedVisibleOffers");
        Objects.requireNonNull(candidatePreviousVisibleCounts, "candidatePreviousVisibleCounts");
        if (currentVisibleOffers.size() != storedVisibleOffers.size()
                || sameVisibleTradeIdentities(currentVisibleOffers, storedVisibleOffers)) {
            return -1;
        }

        // Pick the longest prefix that still matches the stored preview.
        int currentVisibleCount = currentVisibleOffers.size();
        int bestCandidate = -1;
        for (int candidatePreviousVisibleCount : candidatePreviousVisibleCounts) {
            if (candidatePreviousVisibleCount <= 0 || candidatePreviousVisibleCount >= currentVisibleCount) {
                continue;
            }
            if (sameVisibleTradeIdentities(
                    currentVisibleOffers.subList(0, candidatePreviousVisibleCount),
                    storedVisibleOffers.subList(0, candidatePreviousVisibleCount)
            )) {
                bestCandidate = Math.max(bestCandidate, candidatePreviousVisibleCount);
            }
        }
        return bestCandidate;
    }

    private boolean cacheMatchesLiveVisibleOffers(
            Villager villager,
            int highestUnlockedTier,
            LockedTradeCache previewCache
    ) {
        // The cache's metadata is applied to the live offers and the result is compared with the
        // cache's own visible rows. When the counts differ, visibleOffers falls back to the even
        // spread and the size check fails.
        LockedTradeCache effectiveCache = previewCache.unlockToTier(highestUnlockedTier);
        List<OfferSnapshot> cachedVisibleOffers = effectiveCache.visibleOffers();
        List<OfferSnapshot> currentVisibleOffers = visibleOffers(villager, highestUnlockedTier, effectiveCache);
        return sameVisibleTradeIdentities(currentVisibleOffers, cachedVisibleOffers);
    }

    static boolean sameTradeIdentity(OfferSnapshot currentOffer, OfferSnapshot cachedOffer) {
        // Row index, tier and slot must match. The sold item and second cost must match exactly,
        // count included. The first cost must match by item and data, with base price compared in
        // place of count. Uses, stock flag, xp and the separate enchantment list are not compared,
        // so a used or restocked offer still counts as the same trade.
        Objects.requireNonNull(currentOffer, "currentOffer");
        Objects.requireNonNull(cachedOffer, "cachedOffer");
        return currentOffer.meta().absoluteRowIndex() == cachedOffer.meta().absoluteRowIndex()
                && currentOffer.meta().tier() == cachedOffer.meta().tier()
                && currentOffer.meta().slotInTier() == cachedOffer.meta().slotInTier()
                && sameFixedItemTradeIdentity(currentOffer.sellItem(), cachedOffer.sellItem())
                && sameFirstBuyTradeIdentity(currentOffer, cachedOffer)
                && sameFixedItemTradeIdentity(currentOffer.secondBuyItem(), cachedOffer.secondBuyItem());
    }

    private static boolean sameFixedItemTradeIdentity(ItemStackSnapshot currentItem, ItemStackSnapshot cachedItem) {
        // Item id, empty flag and count are compared directly. Stack data is compared with its
        // Count key removed, so the count is checked only once.
        Objects.requireNonNull(currentItem, "currentItem");
        Objects.requireNonNull(cachedItem, "cachedItem");
        return currentItem.itemId().equals(cachedItem.itemId())
                && currentItem.empty() == cachedItem.empty()
                && currentItem.count() == cachedItem.count()
                && sameSerializedItemNbtIgnoringCount(
                currentItem.serializedStackNbt(),
                cachedItem.serializedStackNbt()
        );
    }

    // The first buy item's count varies with price adjustments, so the base price is compared instead.
    private static boolean sameFirstBuyTradeIdentity(OfferSnapshot currentOffer, OfferSnapshot cachedOffer) {
        // The first cost's current count is not compared, but the base price from the base cost
        // count is. Example: a first cost showing 12 after a discount still matches a cached one
        // showing 15 if both record base price 15.
        ItemStackSnapshot currentFirstBuy = currentOffer.firstBuyItem();
        ItemStackSnapshot cachedFirstBuy = cachedOffer.firstBuyItem();
        return currentFirstBuy.itemId().equals(cachedFirstBuy.itemId())
                && currentFirstBuy.empty() == cachedFirstBuy.empty()
                && sameSerializedItemNbtIgnoringCount(
                currentFirstBuy.serializedStackNbt(),
                cachedFirstBuy.serializedStackNbt()
        )
                && currentOffer.basePrice() == cachedOffer.basePrice();
    }

    private static boolean sameSerializedItemNbtIgnoringCount(String currentSerializedNbt, String cachedSerializedNbt) {
        // When either string is empty, they match only if both are. Otherwise both are parsed as
        // compound tags, the Count key is dropped, and the tags are compared; if either fails to
        // parse, the raw strings are compared instead.
        Objects.requireNonNull(currentSerializedNbt, "currentSerializedNbt");
        Objects.requireNonNull(cachedSerializedNbt, "cachedSerializedNbt");
        if (currentSerializedNbt.isEmpty() || cachedSerializedNbt.isEmpty()) {
            return currentSerializedNbt.equals(cachedSerializedNbt);
        }

        try {
            CompoundTag currentTag = TagParser.parseCompoundFully(currentSerializedNbt);
            CompoundTag cachedTag = TagParser.parseCompoundFully(cachedSerializedNbt);
            currentTag.remove("Count");
            cachedTag.remove("Count");
            return currentTag.equals(cachedTag);
        } catch (Exception ignored) {
            return currentSerializedNbt.equals(cachedSerializedNbt);
        }
    }

    private int unlockedOfferCount(SimulatedPreview simulatedPreview, int highestUnlockedTier) {
        // Counts entries at or below the tier wherever they sit in the list. Passing tier 0 gives
        // 0.
        int unlockedOfferCount = 0;
        for (SimulatedPreviewEntry entry : simulatedPreview.entries()) {
            if (entry.tier() <= highestUnlockedTier) {
                unlockedOfferCount++;
            }
        }
        return unlockedOfferCount;
    }

    private SimulatedPreview simulatePreview(Villager villager, int highestUnlockedTier) {
        // Simulates all the way to MAX_PREVIEWED_TIER.
        return simulatePreview(villager, highestUnlockedTier, MAX_PREVIEWED_TIER);
    }

    // Generates trades tier by tier on the live villager, restoring its data, offers and xp afterwards.
    private SimulatedPreview simulatePreview(Villager villager, int highestUnlockedTier, int maxPreviewTier) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        // Unemployed and nitwit villagers return null with the villager untouched.
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return null;
        }

        // The original data, offer list and xp are captured before anything changes. The finally
        // block restores all three whether the loop finishes, returns null or throws.
        VillagerData originalData = villager.getVillagerData();
        MerchantOffers originalOffers = villager.getOffers();
        int originalXp = villager.getVillagerXp();
        MerchantOffers simulatedOffers = new MerchantOffers();
        List<SimulatedPreviewEntry> entries = new ArrayList<>();
        try {
            int normalizedMaxPreviewTier = Math.max(highestUnlockedTier, Math.min(maxPreviewTier, MAX_PREVIEWED_TIER));
            // Every tier appends to the same scratch list, so row indexes run on across tiers and
            // slots restart at 0 per tier. Example: tier 1 adds rows 0-1 as slots 0-1, then tier 2
            // adds rows 2-3, again as slots 0-1.
            for (int tier = 1; tier <= normalizedMaxPreviewTier; tier++) {
                villager.setVillagerData(originalData.withLevel(tier));
                villager.setOffers(simulatedOffers);
                int startingSize = simulatedOffers.size();
                VillagerRuntimeCompat.invokeVillagerMethod(villager, UPDATE_TRADES);
                for (int index = startingSize; index < simulatedOffers.size(); index++) {
                    entries.add(new SimulatedPreviewEntry(
                            simulatedOffers.get(index).copy(),
                            tier,
                            index - startingSize
                    ));
                }
            }
        } catch (ReflectiveOperationException exception) {
            return null;
        } finally {
            villager.setVillagerData(originalData);
            villager.setOffers(originalOffers);
            villager.setVillagerXp(originalXp);
        }

        // Counts entries at or below the villager's current tier; rerollAndSnapshot requires this
        // to be at least 1.
        int unlockedOfferCount = 0;
        for (SimulatedPreviewEntry entry : entries) {
            if (entry.tier() <= highestUnlockedTier) {
                unlockedOfferCount++;
            }
        }
        return new SimulatedPreview(List.copyOf(entries), unlockedOfferCount);
    }

    private SimulatedPreview completePreviewFromCurrentState(LiveVillagerSnapshot liveSnapshot) {
        Villager villager = liveSnapshot.villager();
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return null;
        }

        Optional<SimulatedPreview> storedPreview = matchingStoredPreview(liveSnapshot);
        if (storedPreview.isPresent()) {
            SimulatedPreview existingPreview = storedPreview.get();
            // Depth the stored preview already reaches. An empty preview counts as reaching the
            // unlocked tier.
            int currentMaxPreviewTier = existingPreview.entries().stream()
                    .mapToInt(SimulatedPreviewEntry::tier)
                    .max()
                    .orElse(liveSnapshot.highestUnlockedTier());
            if (currentMaxPreviewTier >= MAX_PREVIEWED_TIER) {
                return existingPreview;
            }

            VillagerData originalData = villager.getVillagerData();
            MerchantOffers originalOffers = villager.getOffers();
            int originalXp = villager.getVillagerXp();
            // Seeds the scratch list with the stored entries up to that depth, so generation
            // appends after them and existing entries keep their row indexes.
            MerchantOffers simulatedOffers = unlockedOffers(existingPreview, currentMaxPreviewTier);
            List<SimulatedPreviewEntry> entries = new ArrayList<>(existingPreview.entries());
            try {
                for (int tier = currentMaxPreviewTier + 1; tier <= MAX_PREVIEWED_TIER; tier++) {
                    villager.setVillagerData(originalData.withLevel(tier));
                    villager.setOffers(simulatedOffers);
                    int startingSize = simulatedOffers.size();
                    VillagerRuntimeCompat.invokeVillagerMethod(villager, UPDATE_TRADES);
                    for (int index = startingSize; index < simulatedOffers.size(); index++) {
                        entries.add(new SimulatedPreviewEntry(
                                simulatedOffers.get(index).copy(),
                                tier,
                                index - startingSize
                        ));
                    }
                }
            } catch (ReflectiveOperationException exception) {
                return null;
            } finally {
                villager.setVillagerData(originalData);
                villager.setOffers(originalOffers);
                villager.setVillagerXp(originalXp);
            }
            // The unlocked count is carried over from the stored preview unchanged.
            return new SimulatedPreview(List.copyOf(entries), existingPreview.unlockedOfferCount());
        }

        VillagerData originalData = villager.getVillagerData();
        MerchantOffers originalOffers = villager.getOffers();
        // No matching stored preview: the live offers become the unlocked rows, with the tier and
        // slot the snapshot already assigned, and generation continues from the next tier. This
        // requires the snapshot's visible count to equal the live count, so the metadata pairs up
        // row for row.
        if (originalOffers.size() != liveSnapshot.visibleOffers().size()) {
            return null;
        }
        int originalXp = villager.getVillagerXp();
        // Generation appends to a separate list built from the live offers. The villager's own
        // list is swapped out only during the loop and is put back in finally.
        MerchantOffers simulatedOffers = copyOffers(originalOffers);
        List<SimulatedPreviewEntry> entries = new ArrayList<>(simulatedOffers.size());
        for (int offerIndex = 0; offerIndex < liveSnapshot.visibleOffers().size(); offerIndex++) {
            OfferSnapshot visibleOffer = liveSnapshot.visibleOffers().get(offerIndex);
            entries.add(new SimulatedPreviewEntry(
                    originalOffers.get(offerIndex).copy(),
                    visibleOffer.meta().tier(),
                    visibleOffer.meta().slotInTier()
            ));
        }
        try {
            for (int tier = liveSnapshot.highestUnlockedTier() + 1; tier <= MAX_PREVIEWED_TIER; tier++) {
                villager.setVillagerData(originalData.withLevel(tier));
                villager.setOffers(simulatedOffers);
                int startingSize = simulatedOffers.size();
                VillagerRuntimeCompat.invokeVillagerMethod(villager, UPDATE_TRADES);
                for (int index = startingSize; index < simulatedOffers.size(); index++) {
                    entries.add(new SimulatedPreviewEntry(
                            simulatedOffers.get(index).copy(),
                            tier,
                            index - startingSize
                    ));
                }
            }
        } catch (ReflectiveOperationException exception) {
            return null;
        } finally {
            villager.setVillagerData(originalData);
            villager.setOffers(originalOffers);
            villager.setVillagerXp(originalXp);
        }
        // The unlocked count is the number of live offers.
        return new SimulatedPreview(List.copyOf(entries), originalOffers.size());
    }

    private Optional<SimulatedPreview> matchingStoredPreview(LiveVillagerSnapshot liveSnapshot) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        // A stored preview qualifies only if its profession matches and, laid over the live
        // offers, it reproduces the snapshot's previewed rows one for one by trade identity.
        StoredPreview storedPreview = storedPreviews.get(liveSnapshot.target().villagerUuid());
        if (storedPreview == null || !storedPreview.professionId().equals(liveSnapshot.professionId())) {
            return Optional.empty();
        }

        List<OfferSnapshot> storedPreviewedOffers = previewedOffers(liveSnapshot.villager(), storedPreview.preview());
        if (storedPreviewedOffers.size() != liveSnapshot.previewedOffers().size()) {
            return Optional.empty();
        }
        for (int offerIndex = 0; offerIndex < storedPreviewedOffers.size(); offerIndex++) {
            if (!sameTradeIdentity(storedPreviewedOffers.get(offerIndex), liveSnapshot.previewedOffers().get(offerIndex))) {
                return Optional.empty();
            }
        }
        return Optional.of(storedPreview.preview());
    }

    private PersistentPreviewDeck persistentPreviewDeck(
            String professionId,
            SimulatedPreview simulatedPreview
    ) {
        // Same serialization as snapshotPersistentPreview, applied to a preview that is not in the
        // store.
        return new PersistentPreviewDeck(
                professionId,
                simulatedPreview.entries().stream()
                        .map(entry -> new PersistentPreviewEntry(
                                Minecraft12111Compat.serializeMerchantOffer(entry.offer()),
                                entry.tier(),
                                entry.slotInTier()
                        ))
                        .toList()
        );
    }

    private List<OfferSnapshot> mergeCurrentVisibleOffers(
            LockedTradeCache previewCache,
            List<OfferSnapshot> visibleOffers
    ) {
        // Rows are keyed by absolute index. Preview rows go in first and visible rows overwrite
        // them, so the live offer wins for its row, and the TreeMap returns rows in ascending
        // index. Of two entries with the same index, the later one is kept.
        TreeMap<Integer, OfferSnapshot> offersByRow = new TreeMap<>();
        for (OfferSnapshot previewOffer : previewCache.previewedOffers()) {
            offersByRow.put(previewOffer.meta().absoluteRowIndex(), previewOffer);
        }
        for (OfferSnapshot visibleOffer : visibleOffers) {
            offersByRow.put(visibleOffer.meta().absoluteRowIndex(), visibleOffer.withVisibility(OfferVisibility.VISIBLE));
        }
        return List.copyOf(offersByRow.values());
    }

    private PoiDebugSnapshot poiDebugSnapshot(
            Villager villager,
            VillagerTarget target,
            String professionId,
            int professionLevel
    ) {
        GlobalPos jobSite = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).orElse(null);
        GlobalPos linkedBed = villager.getBrain().getMemory(MemoryModuleType.HOME).orElse(null);
        // The POI type is looked up only when the job site is in the villager's own dimension, so
        // a job site in another dimension reports no valid job site.
        Optional<Holder<PoiType>> jobSiteType = jobSite == null || !sameDimension(villager, jobSite)
                ? Optional.empty()
                : serverLevel(villager).getPoiManager().getType(jobSite.pos());

        boolean hasValidJobSite = jobSiteType.isPresent();
        // Matches when the profession's held-job-site predicate accepts the POI type, and is false
        // when no type was found.
        boolean workstationMatchesProfession = jobSiteType
                .map(type -> villager.getVillagerData().profession().value().heldJobSite().test(type))
                .orElse(false);
        String workstationOwnerDescription = jobSite == null
                ? "No workstation linked."
                : "Job site @ " + blockPosText(jobSite.pos()) + " in " + jobSite.dimension().identifier();
        String linkedBedDescription = linkedBed == null
                ? "No linked bed."
                : "Bed @ " + blockPosText(linkedBed.pos()) + " in " + linkedBed.dimension().identifier();
        String restockFailureReason = restockFailureReason(
                villager,
                hasValidJobSite,
                workstationMatchesProfession
        );
        String professionDebugText = "Profession " + professionId + " at level " + professionLevel;

        // Insertion order fixes the actions as unlink workstation, rescan, re-evaluate, unlink
        // bed. Each unlink action is offered only when something is linked.
        LinkedHashSet<PoiDebugState.PoiAction> supportedActions = new LinkedHashSet<>();
        if (jobSite != null) {
            supportedActions.add(PoiDebugState.PoiAction.FORCE_UNLINK_WORKSTATION);
        }
        supportedActions.add(PoiDebugState.PoiAction.FORCE_RESCAN);
        supportedActions.add(PoiDebugState.PoiAction.REEVALUATE_POI);
        if (linkedBed != null) {
            supportedActions.add(PoiDebugState.PoiAction.FORCE_UNLINK_BED);
        }
        return new PoiDebugSnapshot(
                target,
                hasValidJobSite,
                workstationMatchesProfession,
                workstationOwnerDescription,
                linkedBedDescription,
                restockFailureReason,
                professionDebugText,
                supportedActions
        );
    }

    private VillagerDetrainState detrainState(Villager villager, String professionId) {
        MerchantOffers offers = villager.getOffers();
        List<TradeOfferRuntimeState> runtimeStates = new ArrayList<>(offers.size());
        int demandBonusTotal = 0;
        // Each live offer yields a runtime state with its row, uses clamped at 0, max uses at
        // least 1, demand clamped at 0, and its stock flag. The clamped demands are summed into
        // the total.
        for (int absoluteRowIndex = 0; absoluteRowIndex < offers.size(); absoluteRowIndex++) {
            MerchantOffer offer = offers.get(absoluteRowIndex);
            int demandBonus = Math.max(0, offer.getDemand());
            demandBonusTotal += demandBonus;
            runtimeStates.add(new TradeOfferRuntimeState(
                    absoluteRowIndex,
                    Math.max(0, offer.getUses()),
                    Math.max(1, offer.getMaxUses()),
                    demandBonus,
                    offer.isOutOfStock()
            ));
        }

        // XP is clamped at 0, and the last flag records whether the villager has any offers. The
        // remaining numeric fields are passed as literal zeros.
        VillagerTradeProgressState tradeProgress = new VillagerTradeProgressState(
                Math.max(0, villager.getVillagerXp()),
                runtimeStates,
                demandBonusTotal,
                0,
                0L,
                !offers.isEmpty()
        );
        // Both flags read the job-site memory, one through getMemory and one through
        // hasMemoryValue.
        VillagerJobSiteState jobSite = new VillagerJobSiteState(
                villager.getBrain().getMemory(MemoryModuleType.JOB_SITE).isPresent(),
                villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE)
        );
        VillagerSocialState social = new VillagerSocialState(
                gossipEntries(villager.getGossips()),
                0,
                0
        );
        // The adult flag is the inverse of isBaby, and the level is clamped to at least 1, as the
        // tier is elsewhere.
        return new VillagerDetrainState(
                !villager.isBaby(),
                professionId,
                Math.max(1, villager.getVillagerData().level()),
                tradeProgress,
                jobSite,
                social
        );
    }

    private List<String> gossipEntries(GossipContainer gossipContainer) {
        List<String> entries = new ArrayList<>();
        // Flattens gossip into uuid:type=value strings, one per target and gossip type.
        for (Map.Entry<UUID, Object2IntMap<GossipType>> entry : gossipContainer.getGossipEntries().entrySet()) {
            for (Object2IntMap.Entry<GossipType> valueEntry : entry.getValue().object2IntEntrySet()) {
                entries.add(entry.getKey() + ":" + valueEntry.getKey() + "=" + valueEntry.getIntValue());
            }
        }
        // Sorted lexicographically so the output does not depend on map ordering.
        entries.sort(String::compareTo);
        return List.copyOf(entries);
    }

    private List<EnchantmentSnapshot> enchantmentSnapshots(ItemStack stack) {
        List<EnchantmentSnapshot> snapshots = new ArrayList<>();
        // Levels below 1 become 1, and the result is sorted by enchantment id.
        for (Map.Entry<Identifier, Integer> enchantmentEntry : Minecraft12111Compat.enchantmentIdsAndLevels(stack).entrySet()) {
            snapshots.add(new EnchantmentSnapshot(
                    resourceLocationString(enchantmentEntry.getKey()),
                    Math.max(1, enchantmentEntry.getValue())
            ));
        }
        snapshots.sort(Comparator.comparing(EnchantmentSnapshot::enchantmentId));
        return List.copyOf(snapshots);
    }

    private ItemStackSnapshot itemStackSnapshot(ItemStack stack) {
        // Every empty stack becomes the same air snapshot with count 0, the empty flag and empty
        // data, so empty stacks all compare equal.
        if (stack.isEmpty()) {
            return new ItemStackSnapshot("minecraft:air", 0, true, "");
        }
        return new ItemStackSnapshot(
                resourceLocationString(BuiltInRegistries.ITEM.getKey(stack.getItem())),
                Math.max(0, stack.getCount()),
                false,
                Minecraft12111Compat.serializeItemStack(stack)
        );
    }

    private OfferSnapshot offerSnapshot(MerchantOffer offer, OfferMeta meta) {
        // Base price is the base first-cost count, not the current price. Counts and xp are
        // clamped at 0.
        return new OfferSnapshot(
                meta,
                itemStackSnapshot(offer.getResult()),
                itemStackSnapshot(offer.getCostA()),
                itemStackSnapshot(offer.getCostB()),
                enchantmentSnapshots(offer.getResult()),
                Math.max(0, offer.getBaseCostA().getCount()),
                offer.isOutOfStock(),
                Math.max(0, offer.getXp())
        );
    }

    private MerchantOffer copyOffer(MerchantOffer offer) {
        return Minecraft12111Compat.copyMerchantOffer(offer);
    }

    private MerchantOffers copyOffers(MerchantOffers offers) {
        MerchantOffers copiedOffers = new MerchantOffers();
        for (MerchantOffer offer : offers) {
            copiedOffers.add(copyOffer(offer));
        }
        return copiedOffers;
    }

    private boolean sameDimension(Villager villager, GlobalPos globalPos) {
        // Compares the dimension keys only.
        return villager.level().dimension().equals(globalPos.dimension());
    }

    private ServerLevel serverLevel(Villager villager) {
        // Assumes the villager lives in a server level; any other level fails the cast.
        return (ServerLevel) villager.level();
    }

    private static Method resolveVillagerMethod(String name, Class<?>... parameterTypes) {
        return RuntimeReflectionResolver.resolveDeclaredMethod(Villager.class, name, parameterTypes);
    }

    private String restockFailureReason(Villager villager, boolean hasValidJobSite, boolean workstationMatchesProfession) {
        // Checks run in order and the first failing one supplies the reason: unemployed, nitwit,
        // no valid job site, mismatched workstation. Only after all of them pass is canRestock
        // consulted.
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE)) {
            return "Villager is unemployed and has no working profession.";
        }
        if (profession.is(VillagerProfession.NITWIT)) {
            return "Villager is a nitwit and cannot use job-site restocking.";
        }
        if (!hasValidJobSite) {
            return "Villager has no valid workstation POI.";
        }
        if (!workstationMatchesProfession) {
            return "Villager workstation does not match the active profession.";
        }
        return villager.canRestock()
                ? "Villager can restock."
                : "Villager cannot restock right now.";
    }

    private String blockPosText(BlockPos blockPos) {
        return blockPos.getX() + ", " + blockPos.getY() + ", " + blockPos.getZ();
    }

    private String resourceLocationString(Identifier location) {
        return location == null ? "minecraft:unknown" : location.toString();
    }

    /**
     * entries are in row order. unlockedOfferCount is the number of entries at or below the tier
     * the preview was built for, or a carried value for restored and completed previews.
     */
    private record SimulatedPreview(List<SimulatedPreviewEntry> entries, int unlockedOfferCount) {
    }

    /**
     * tier is the villager level at which the offer was generated; slotInTier is its position
     * among the offers generated at that tier.
     */
    private record SimulatedPreviewEntry(MerchantOffer offer, int tier, int slotInTier) {
    }

    /**
     * Ties a preview to the profession id it was built for, which every reader compares with the
     * villager's current profession.
     */
    private record StoredPreview(String professionId, SimulatedPreview preview) {
    }
}
