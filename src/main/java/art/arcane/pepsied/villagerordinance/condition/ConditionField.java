package art.arcane.pepsied.villagerordinance.condition;

import java.util.List;

/**
 * What a matcher reads from one offer. Stored by constant name, so the names must not change; the
 * declaration order is the order the editor lists and picks fields in, with SELL_ITEM first.
 */
public enum ConditionField {
    SELL_ITEM,
    SELL_ITEM_ENCHANTMENT,
    SELL_ITEM_EFFECT,
    SELL_ITEM_NBT_PATH,
    FIRST_BUY_ITEM,
    SECOND_BUY_ITEM,
    TRADE_ROW,
    TIER,
    BASE_PRICE,
    VISIBILITY;

    /**
     * The order of each list is the order the editor cycles through. Item fields get no ordering
     * comparisons.
     */
    private static final List<ConditionComparison> ITEM_COMPARISONS = List.of(
            ConditionComparison.EQUALS,
            ConditionComparison.NOT_EQUALS,
            ConditionComparison.CONTAINS,
            ConditionComparison.IS_EMPTY,
            ConditionComparison.IS_NOT_EMPTY
    );
    /**
     * Effects have no EQUALS, so CONTAINS comes first and is where the cycle starts.
     */
    private static final List<ConditionComparison> EFFECT_COMPARISONS = List.of(
            ConditionComparison.CONTAINS,
            ConditionComparison.NOT_EQUALS,
            ConditionComparison.IS_EMPTY,
            ConditionComparison.IS_NOT_EMPTY
    );
    private static final List<ConditionComparison> NUMBER_COMPARISONS = List.of(
            ConditionComparison.EQUALS,
            ConditionComparison.NOT_EQUALS,
            ConditionComparison.GREATER_THAN,
            ConditionComparison.GREATER_THAN_OR_EQUAL,
            ConditionComparison.LESS_THAN,
            ConditionComparison.LESS_THAN_OR_EQUAL
    );

    /**
     * The comparisons a matcher on this field may use, in the order the editor cycles them. An
     * enchantment and an NBT value take every comparison; the ordering ones compare the level, or
     * the value as a whole number.
     */
    public List<ConditionComparison> comparisons() {
        // The switch has no default, so a new constant will not compile until it is given a list
        // here.
        return switch (this) {
            case SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> ITEM_COMPARISONS;
            case SELL_ITEM_EFFECT -> EFFECT_COMPARISONS;
            // This list follows ConditionComparison's declaration order, and a new comparison
            // shows up here without any change to this code.
            case SELL_ITEM_ENCHANTMENT, SELL_ITEM_NBT_PATH -> List.of(ConditionComparison.values());
            case TRADE_ROW, TIER, BASE_PRICE -> NUMBER_COMPARISONS;
            // ConditionPreviewDepthPlanner reads EQUALS "VISIBLE" and NOT_EQUALS "LOCKED" as
            // "visible offers only".
            case VISIBILITY -> List.of(ConditionComparison.EQUALS, ConditionComparison.NOT_EQUALS);
        };
    }
}
