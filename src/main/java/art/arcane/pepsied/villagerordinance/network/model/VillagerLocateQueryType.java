package art.arcane.pepsied.villagerordinance.network.model;

/**
 * What a locate query's id names. Sent by constant name.
 */
public enum VillagerLocateQueryType {
    /**
     * Sent by constant name, so renaming a constant changes what goes on the wire.
     */
    ENCHANTMENT,
    ITEM,
    SELL_ITEM,
    FIRST_BUY_ITEM,
    SECOND_BUY_ITEM,
    PROFESSION
}
