package art.arcane.pepsied.villagerordinance.condition;

import java.util.List;
import java.util.Objects;

/**
 * Joins its children with AND or OR. With single-offer scope the whole group must hold for one
 * offer, and the scope carries down to every group below it; without it each child may be met by a
 * different offer of the villager. negated inverts the group's result.
 */
public record ConditionGroup(
        ConditionOperator operator,
        boolean negated,
        boolean singleOfferScope,
        List<ConditionNode> children
) implements ConditionNode {
    public ConditionGroup {
        Objects.requireNonNull(operator, "operator");
        // The list is copied, so later changes to the caller's list never reach the tree. An empty
        // group is rejected here, and that also stops a decoded tree from holding one.
        children = List.copyOf(Objects.requireNonNull(children, "children"));
        if (children.isEmpty()) {
            throw new IllegalArgumentException("Condition groups must contain at least one child");
        }
    }

    /**
     * A group that holds for one offer, the form an editor condition takes: all of its fields are
     * read from the same trade.
     */
    public ConditionGroup(ConditionOperator operator, boolean negated, List<ConditionNode> children) {
        // Single-offer scope is always set to true here.
        this(operator, negated, true, children);
    }

    /**
     * An OR over the whole offer set; any child met by any offer satisfies it.
     */
    public static ConditionGroup or(List<ConditionNode> children) {
        // The group is not negated and not single-offer, so its children may be met by different
        // offers.
        return new ConditionGroup(ConditionOperator.OR, false, false, children);
    }
}
