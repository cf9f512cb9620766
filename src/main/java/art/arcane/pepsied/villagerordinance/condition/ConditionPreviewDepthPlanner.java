package art.arcane.pepsied.villagerordinance.condition;

import java.util.List;
import java.util.Objects;

/**
 * Works out how many tiers of locked previews a reroll has to build for a tree. Only offers that
 * can meet the tree need previewing: a matcher that bounds the tier from above (TIER = 3, TIER <= 3,
 * TIER < 4) or that wants visible offers only caps the tiers its offer can come from. Anything else
 * may be met at any tier, and planning stays conservative, so a tree never loses a match it could
 * make with the full preview.
 */
public final class ConditionPreviewDepthPlanner {
    public ConditionPreviewDepthPlanner() {
    }

    /**
     * The result lies between highestUnlockedTier and maxPreviewedTier; when the highest unlocked
     * tier is already past the preview limit, it is returned as is.
     */
    public int requiredMaxPreviewTier(ConditionNode tree, int highestUnlockedTier, int maxPreviewedTier) {
        Objects.requireNonNull(tree, "tree");
        // Tiers start at 1.
        if (highestUnlockedTier < 1) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 1");
        }
        int tierBound = tierBound(tree, highestUnlockedTier, false);
        // For example, with highest unlocked 2, TIER <= 3 and limit 5, the result is max(2, min(3,
        // 5)) = 3. An unbounded tree gives the limit. TIER = 1 still gives 2.
        return Math.max(highestUnlockedTier, Math.min(tierBound, maxPreviewedTier));
    }

    /**
     * The highest tier an offer that helps meet the node can have. Within one offer every AND child
     * must hold, so the lowest bound wins; across offers, and for OR, each child may be the one that
     * holds, so the highest bound counts.
     */
    private static int tierBound(ConditionNode node, int highestUnlockedTier, boolean singleOfferScope) {
        if (node instanceof ConditionMatcher matcher) {
            return matcherTierBound(matcher, highestUnlockedTier);
        }
        ConditionGroup group = (ConditionGroup) node;
        // Inverting a tier bound tells nothing about which tiers the offer can come from, so no
        // bound applies.
        if (group.negated()) {
            return Integer.MAX_VALUE;
        }
        // Once a group is single-offer, every group below it is treated as single-offer too.
        boolean perOffer = singleOfferScope || group.singleOfferScope();
        boolean lowestWins = perOffer && group.operator() == ConditionOperator.AND;
        // Groups always have a child, so this start value is always replaced.
        int bound = lowestWins ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        for (ConditionNode child : group.children()) {
            int childBound = tierBound(child, highestUnlockedTier, perOffer);
            bound = lowestWins ? Math.min(bound, childBound) : Math.max(bound, childBound);
        }
        return bound;
    }

    private static int matcherTierBound(ConditionMatcher matcher, int highestUnlockedTier) {
        List<String> arguments = matcher.arguments();
        // A negated matcher, or one with zero or several arguments, can hold at any tier.
        if (matcher.negated() || arguments.size() != 1) {
            return Integer.MAX_VALUE;
        }
        String argument = arguments.get(0).trim();
        if (matcher.field() == ConditionField.VISIBILITY) {
            // The argument is trimmed, and its case is ignored.
            boolean visibleOnly = matcher.comparison() == ConditionComparison.EQUALS && "VISIBLE".equalsIgnoreCase(argument)
                    || matcher.comparison() == ConditionComparison.NOT_EQUALS && "LOCKED".equalsIgnoreCase(argument);
            return visibleOnly ? highestUnlockedTier : Integer.MAX_VALUE;
        }
        if (matcher.field() != ConditionField.TIER) {
            return Integer.MAX_VALUE;
        }
        int tier;
        try {
            tier = Integer.parseInt(argument);
        } catch (NumberFormatException exception) {
            // A tier that does not parse as a number gives no bound.
            return Integer.MAX_VALUE;
        }
        return switch (matcher.comparison()) {
            case EQUALS, LESS_THAN_OR_EQUAL -> tier;
            // TIER < 4 means tier 3 or below.
            case LESS_THAN -> tier - 1;
            // GREATER_THAN, GREATER_THAN_OR_EQUAL and NOT_EQUALS bound the tier only from below,
            // or not at all.
            default -> Integer.MAX_VALUE;
        };
    }
}
