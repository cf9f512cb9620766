/*
 * A client-side static store of synced villager state, keyed by villager UUID. Each apply method
 * routes one server view through update, which creates an empty entry on first sight, swaps in the
 * new part under the map's compute and records that villager as the latest. The store also tracks
 * a prepared merchant open and a remote validity override. prepareMerchantOpen sets both, but they
 * are cleared independently, so the override can outlast the prepared open. clear resets the map
 * and every field at once.
 */
package art.arcane.pepsied.villagerordinance.network.sync;

import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.UnaryOperator;

/**
 * The client's copy of what the server synced, per villager. Each state packet updates its own part
 * of the villager's entry; the others keep what they held.
 */
public final class VillagerOrdinanceClientSyncState {
    /**
     * compute in update applies each change atomically per UUID, so concurrent packets for one
     * villager each see the other's result.
     */
    private static final Map<UUID, SyncedVillagerState> STATES = new ConcurrentHashMap<>();
    /**
     * Volatile, so the UUID written last by update is seen by readers without locking. latestState
     * looks it up in the map again rather than caching the entry.
     */
    private static volatile UUID latestVillagerUuid;
    /**
     * Set by prepareMerchantOpen, and nulled by clearPreparedMerchantOpen or clear.
     */
    private static volatile PreparedMerchantOpen preparedMerchantOpen;
    /**
     * Outlives the prepared open: the merchant menu asks for it as long as the screen stays open.
     */
    private static volatile PreparedMerchantOpen remoteMerchantValidityOverride;

    /**
     * A private constructor, because the class has only static members.
     */
    private VillagerOrdinanceClientSyncState() {
    }

    /**
     * Files the trade view under the UUID of the target held inside the state itself.
     */
    public static void applyTradeViewState(TradeViewState state) {
        Objects.requireNonNull(state, "state");
        update(state.villager(), synced -> synced.withTradeViewState(state));
    }

    public static void applyCycleViewState(CycleViewState state) {
        Objects.requireNonNull(state, "state");
        update(state.villager(), synced -> synced.withCycleViewState(state));
    }

    public static void applyPoiDebugState(PoiDebugState state) {
        Objects.requireNonNull(state, "state");
        update(state.villager(), synced -> synced.withPoiDebugState(state));
    }

    public static void applyVillagerInfoState(VillagerInfoState state) {
        Objects.requireNonNull(state, "state");
        update(state.villager(), synced -> synced.withVillagerInfoState(state));
    }

    /**
     * Records the stop as the villager's last stop; the rest of its cycle state is kept.
     */
    public static void applyStopState(VillagerTarget villager, CycleViewState.CycleStopState stopState) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(stopState, "stopState");
        // Rebuilds the cycle view with every component copied except the stop state. For a
        // villager never seen before, update starts from empty's cycle, so the result is an
        // inactive IDLE view with zero counters that holds only this stop.
        update(villager, synced -> {
            CycleViewState cycle = synced.cycleViewState();
            return synced.withCycleViewState(new CycleViewState(
                cycle.villager(),
                cycle.active(),
                cycle.rerollsUsed(),
                cycle.elapsedTicks(),
                cycle.tickDelay(),
                cycle.dynamicRerollsPerTick(),
                cycle.rerollsPerTick(),
                cycle.maxRerolls(),
                cycle.maxDurationTicks(),
                cycle.status(),
                cycle.tradeViewSyncDeferred(),
                stopState,
                cycle.nearestMatch()
            ));
        });
    }

    /**
     * Empty until some state for this villager arrived.
     */
    public static Optional<SyncedVillagerState> stateFor(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        return Optional.ofNullable(STATES.get(villagerUuid));
    }

    /**
     * The villager whose state was updated last.
     */
    public static Optional<SyncedVillagerState> latestState() {
        // The volatile is read once, so the null test and the lookup use the same UUID. After
        // clear, this yields empty.
        UUID villagerUuid = latestVillagerUuid;
        return villagerUuid == null ? Optional.empty() : stateFor(villagerUuid);
    }

    public static void prepareMerchantOpen(VillagerTarget villager, int containerId, boolean remoteValidityBypass) {
        // Stamps the wall-clock time at which the client learned of the open, kept as
        // createdAtMillis.
        PreparedMerchantOpen prepared = new PreparedMerchantOpen(villager, containerId, remoteValidityBypass, System.currentTimeMillis());
        preparedMerchantOpen = prepared;
        // The same instance is stored in both fields. Clearing the prepared open later leaves this
        // override in place for validity checks.
        remoteMerchantValidityOverride = prepared;
    }

    public static Optional<PreparedMerchantOpen> preparedMerchantOpen() {
        return Optional.ofNullable(preparedMerchantOpen);
    }

    /**
     * Clears only the prepared open. The validity override stays until
     * clearRemoteMerchantValidityOverride or clear is called.
     */
    public static void clearPreparedMerchantOpen() {
        preparedMerchantOpen = null;
    }

    /**
     * True only for the villager and container the server opened remotely with the bypass.
     */
    public static boolean remoteMerchantValidityAllowed(UUID villagerUuid, int containerId) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        // The field is read once into a local, so all four checks test the same instance. Example:
        // an override for container 5 with the bypass set answers true for that villager's UUID
        // with 5, and false for container 6 or any other villager.
        PreparedMerchantOpen override = remoteMerchantValidityOverride;
        return override != null
            && override.remoteValidityBypass()
            && override.containerId() == containerId
            && override.villager().villagerUuid().equals(villagerUuid);
    }

    public static void clearRemoteMerchantValidityOverride() {
        remoteMerchantValidityOverride = null;
    }

    public static void clear() {
        // Resets the map and all three volatile fields, so latestState, preparedMerchantOpen and
        // remoteMerchantValidityAllowed all report nothing afterwards.
        STATES.clear();
        latestVillagerUuid = null;
        preparedMerchantOpen = null;
        remoteMerchantValidityOverride = null;
    }

    /**
     * A missing entry starts from SyncedVillagerState.empty with this target before the change is
     * applied, so each apply method always receives a non-null record.
     */
    private static void update(VillagerTarget villager, UnaryOperator<SyncedVillagerState> change) {
        STATES.compute(
            villager.villagerUuid(),
            (uuid, synced) -> change.apply(synced == null ? SyncedVillagerState.empty(villager) : synced)
        );
        // Written after compute, so this UUID only ever names an entry that has already been
        // stored, unless clear runs in between.
        latestVillagerUuid = villager.villagerUuid();
    }

    /**
     * A merchant screen the server is about to open, and when the client heard of it.
     */
    public record PreparedMerchantOpen(
        VillagerTarget villager,
        int containerId,
        boolean remoteValidityBypass,
        long createdAtMillis
    ) {
        /**
         * Only the target is required. containerId, the flag and the timestamp are plain values.
         */
        public PreparedMerchantOpen {
            Objects.requireNonNull(villager, "villager");
        }
    }
}
