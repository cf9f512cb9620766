package art.arcane.pepsied.villagerordinance.condition;

/**
 * One node of a condition tree: a group of nodes or a single field matcher.
 */
public sealed interface ConditionNode permits ConditionGroup, ConditionMatcher {
}
