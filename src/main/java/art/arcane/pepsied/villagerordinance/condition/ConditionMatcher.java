package art.arcane.pepsied.villagerordinance.condition;

import java.util.List;
import java.util.Objects;

/**
 * One field test against one offer. Arguments: none for IS_EMPTY and IS_NOT_EMPTY, the path and the
 * expected value for SELL_ITEM_NBT_PATH, one value otherwise. A SELL_ITEM_ENCHANTMENT value is the
 * enchantment id, optionally followed by "@" and a level ("minecraft:sharpness@3"). negated inverts
 * the test; mustBeMet makes the condition it sits in score nothing unless this field is met.
 * Arguments are checked when a tree is compiled by ConditionEvaluator, not here.
 */
public record ConditionMatcher(
        ConditionField field,
        ConditionComparison comparison,
        boolean negated,
        boolean mustBeMet,
        List<String> arguments
) implements ConditionNode {
    public ConditionMatcher {
        Objects.requireNonNull(field, "field");
        Objects.requireNonNull(comparison, "comparison");
        // The arguments are copied, so the caller's list cannot change the matcher afterwards.
        // Their count and format are not checked here.
        arguments = List.copyOf(Objects.requireNonNull(arguments, "arguments"));
    }

    /**
     * The preview planner caps the preview depth at the highest unlocked tier for this matcher.
     */
    public static ConditionMatcher visibleOnly() {
        return new ConditionMatcher(ConditionField.VISIBILITY, ConditionComparison.EQUALS, false, false, List.of("VISIBLE"));
    }

    /**
     * This leaves the preview depth uncapped, since locked offers can sit at any previewed tier.
     */
    public static ConditionMatcher lockedOnly() {
        return new ConditionMatcher(ConditionField.VISIBILITY, ConditionComparison.EQUALS, false, false, List.of("LOCKED"));
    }
}
