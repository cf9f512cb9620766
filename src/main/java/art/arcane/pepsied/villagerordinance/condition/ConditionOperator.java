package art.arcane.pepsied.villagerordinance.condition;

/**
 * How a group joins its children. Stored and shown by constant name, so the names must not change.
 */
public enum ConditionOperator {
    /**
     * ConditionTreeCodec writes the name, so renaming a constant breaks stored trees.
     */
    AND,
    OR
}
