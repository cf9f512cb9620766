package art.arcane.pepsied.villagerordinance.network.model;

import java.util.Objects;

/**
 * The auto-cycle panel for one villager: whether a cycle runs, its counters and limits, the last
 * stop (null until one happened) and the nearest-match progress (never null).
 */
public record CycleViewState(
    VillagerTarget villager,
    boolean active,
    int rerollsUsed,
    long elapsedTicks,
    int tickDelay,
    boolean dynamicRerollsPerTick,
    int rerollsPerTick,
    int maxRerolls,
    long maxDurationTicks,
    CycleStatus status,
    boolean tradeViewSyncDeferred,
    CycleStopState lastStop,
    NearestMatchProgress nearestMatch
) {
    /**
     * Names no row, tier or offer, so it can replace a locked-offer message without hinting where
     * the match is.
     */
    private static final String HIDDEN_MATCH_MESSAGE = "Matching offer found in a hidden locked tier.";

    /**
     * lastStop may be null. The counters and limits are not range-checked.
     */
    public CycleViewState {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(status, "status");
        Objects.requireNonNull(nearestMatch, "nearestMatch");
    }

    /**
     * When locked trades may not be shown, a stop on a locked offer becomes a hidden-offer stop
     * with neither the row nor a message that could point at it.
     */
    public CycleViewState sanitizeLockedOfferVisibility(boolean lockedTradeVisibilityAllowed) {
        // Returns the same instance when nothing needs hiding: visibility allowed, no stop yet, or
        // a stop on a visible row.
        if (lockedTradeVisibilityAllowed || this.lastStop == null || !this.lastStop.revealsLockedOffer()) {
            return this;
        }
        // Only lastStop changes. The counters, status and nearest-match scores are kept, so
        // progress still shows.
        return new CycleViewState(
            this.villager,
            this.active,
            this.rerollsUsed,
            this.elapsedTicks,
            this.tickDelay,
            this.dynamicRerollsPerTick,
            this.rerollsPerTick,
            this.maxRerolls,
            this.maxDurationTicks,
            this.status,
            this.tradeViewSyncDeferred,
            new CycleStopState(CycleStopReason.MATCHED_HIDDEN_OFFER, HIDDEN_MATCH_MESSAGE, null),
            this.nearestMatch
        );
    }

    /**
     * Sent by constant name.
     */
    public enum CycleStatus {
        IDLE,
        RUNNING
    }

    /**
     * Sent by constant name.
     */
    public enum CycleStopReason {
        /**
         * The name is what goes over the wire, so renaming or removing a constant breaks packets
         * from the other side.
         */
        MATCHED_VISIBLE_OFFER,
        MATCHED_LOCKED_OFFER,
        MATCHED_HIDDEN_OFFER,
        GUI_CLOSED,
        SESSION_INVALIDATED
    }

    /**
     * Why a cycle stopped, the text shown for it, and the matched row when a match stopped it.
     */
    public record CycleStopState(
        CycleStopReason reason,
        String uiMessage,
        MatchSnapshot match
    ) {
        public CycleStopState {
            Objects.requireNonNull(reason, "reason");
            Objects.requireNonNull(uiMessage, "uiMessage");
        }

        private boolean revealsLockedOffer() {
            // Checks both the reason and the matched row. A MATCHED_VISIBLE_OFFER stop whose row
            // is locked is still hidden.
            return this.reason == CycleStopReason.MATCHED_LOCKED_OFFER || (this.match != null && this.match.lockedOffer());
        }
    }

    /**
     * The row that matched: its row in the offer list (from 0), tier (from 1) and position within
     * the tier (from 0).
     */
    public record MatchSnapshot(
        boolean lockedOffer,
        int absoluteRowIndex,
        int tier,
        int slotInTier
    ) {
        /**
         * The row as players count it, from 1.
         */
        public int userFacingTradeRow() {
            // Example: absoluteRowIndex 0 shows as row 1.
            return this.absoluteRowIndex + 1;
        }
    }

    /**
     * How close the cycle came to the profile: the best score and field and condition counts,
     * and whether a rollback to that best roll is on, stored and available.
     */
    public record NearestMatchProgress(
        boolean rollbackEnabled,
        boolean candidateStored,
        boolean rollbackAvailable,
        double matchedScore,
        double totalScore,
        int matchedFields,
        int totalFields,
        int matchedConditions,
        int totalConditions
    ) {
        /**
         * Nothing stored and every score and count is zero. Only whether rollback is on carries
         * over.
         */
        public static NearestMatchProgress empty(boolean rollbackEnabled) {
            return new NearestMatchProgress(rollbackEnabled, false, false, 0.0D, 0.0D, 0, 0, 0, 0);
        }
    }
}
