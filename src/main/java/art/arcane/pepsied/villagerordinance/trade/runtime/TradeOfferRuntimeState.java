package art.arcane.pepsied.villagerordinance.trade.runtime;

/**
 * The use counters of one live offer row, read from the villager and written back by the trade
 * hooks. Callers clamp the raw values before building one, so out-of-range values are rejected.
 */
public record TradeOfferRuntimeState(
    int absoluteRowIndex,
    int uses,
    int maxUses,
    int demandBonus,
    boolean outOfStock
) {
    /**
     * Nothing is clamped here; uses above maxUses is accepted and reads as exhausted.
     */
    public TradeOfferRuntimeState {
        if (absoluteRowIndex < 0) {
            throw new IllegalArgumentException("absoluteRowIndex must be >= 0");
        }
        if (uses < 0) {
            throw new IllegalArgumentException("uses must be >= 0");
        }
        if (maxUses < 1) {
            throw new IllegalArgumentException("maxUses must be >= 1");
        }
        if (demandBonus < 0) {
            throw new IllegalArgumentException("demandBonus must be >= 0");
        }
    }

    /**
     * An offer is exhausted when flagged out of stock or when its uses reached the maximum, e.g. 12
     * uses of 12.
     */
    public boolean stockExhausted() {
        return this.outOfStock || this.uses >= this.maxUses;
    }

    /**
     * The same row with its uses spent back to zero; price demand is kept, since only the stock
     * is restored.
     */
    public TradeOfferRuntimeState restoreUsable() {
        // The outOfStock flag is cleared too, so the result never reads as exhausted; restoring an
        // already restored row gives an equal record.
        return new TradeOfferRuntimeState(this.absoluteRowIndex, 0, this.maxUses, this.demandBonus, false);
    }
}
