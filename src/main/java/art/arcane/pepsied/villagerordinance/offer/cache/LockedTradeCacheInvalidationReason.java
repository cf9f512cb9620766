package art.arcane.pepsied.villagerordinance.offer.cache;

/**
 * Why a villager's cached trade preview was dropped.
 */
public enum LockedTradeCacheInvalidationReason {
    /**
     * invalidate uses the reason only in its debug log line.
     */
    PROFESSION_CHANGED,
    ABNORMAL_VILLAGER_STATE
}
