package art.arcane.pepsied.villagerordinance.condition;

/**
 * How a field reading is compared with a matcher's argument. Stored by constant name, so the names
 * must not change. IS_EMPTY and IS_NOT_EMPTY take no argument.
 */
public enum ConditionComparison {
    EQUALS,
    NOT_EQUALS,
    /**
     * For enchantment levels, CONTAINS means at least the given level.
     */
    CONTAINS,
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    IS_EMPTY,
    IS_NOT_EMPTY
}
