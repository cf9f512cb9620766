package art.arcane.pepsied.villagerordinance.offer;

/**
 * Whether a trade row is one the villager offers now or a locked preview of a later tier. Sent and
 * stored by constant name, so the names must not change.
 */
public enum OfferVisibility {
    /**
     * Shown to the player now.
     */
    VISIBLE,
    /**
     * A preview of a later tier; LockedTradeCache.unlockToTier turns it VISIBLE once that tier is
     * reached.
     */
    LOCKED
}
