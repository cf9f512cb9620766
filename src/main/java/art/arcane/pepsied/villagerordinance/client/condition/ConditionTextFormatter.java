/*
 * Renders a condition editor model as indented plain text, one node per line, with each level
 * nested two spaces deeper than its parent. Rendering starts at the root group and recurses.
 * Groups print a header, then a numbered marker per child with the child one level below it.
 * Conditions print a header, then one "- " line per filter. Disabled items get an "[Off]" tag, and
 * an empty group or condition prints an "(empty)" line instead of children.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import java.util.Objects;

public final class ConditionTextFormatter {
    private ConditionTextFormatter() {
    }

    /**
     * Recurses from the root group at depth 0 into one shared builder, so the whole tree becomes a
     * single string.
     */
    public static String formatExploded(ConditionEditorModel model) {
        Objects.requireNonNull(model, "model");

        StringBuilder builder = new StringBuilder();
        appendGroup(builder, model.rootGroup(), 0);
        // Every line ends in a newline, so stripping trailing whitespace removes the final line
        // break.
        return builder.toString().stripTrailing();
    }

    /**
     * Writes the header line at the given depth, for example "Group AND · Scope Row [Off]". The
     * scope reads Row when singleOfferScope is set and Set otherwise.
     */
    private static void appendGroup(StringBuilder builder, ConditionGroupState group, int indent) {
        appendIndent(builder, indent)
                .append("Group ")
                .append(group.operator().name())
                .append(" · Scope ")
                .append(group.singleOfferScope() ? "Row" : "Set");

        if (!group.enabled()) {
            builder.append(" [Off]");
        }
        builder.append('\n');

        // A group with no children still gets an indented body line, so the header is never left
        // alone at the end of a block.
        if (group.childCount() == 0) {
            appendIndent(builder, indent + 1).append("(empty)\n");
            return;
        }

        // Markers count from 1 at depth indent+1, and each child sits one level deeper at
        // indent+2. For example, a root's second child is "  [2]" followed by its content at four
        // spaces.
        for (int childIndex = 0; childIndex < group.childCount(); childIndex++) {
            appendIndent(builder, indent + 1)
                    .append('[')
                    .append(childIndex + 1)
                    .append("]\n");
            appendNode(builder, group.child(childIndex), indent + 2);
        }
    }

    private static void appendNode(StringBuilder builder, ConditionEditorNodeState node, int indent) {
        if (node instanceof ConditionGroupState group) {
            appendGroup(builder, group, indent);
            return;
        }
        if (node instanceof ConditionEntryState condition) {
            appendCondition(builder, condition, indent);
            return;
        }
        // Groups and conditions are the only node kinds rendered; any other node type fails
        // instead of being skipped.
        throw new IllegalArgumentException("Unsupported editor node type: " + node.getClass().getName());
    }

    private static void appendCondition(StringBuilder builder, ConditionEntryState condition, int indent) {
        appendIndent(builder, indent).append("Condition");
        if (!condition.enabled()) {
            builder.append(" [Off]");
        }
        builder.append('\n');

        // Filters go one level below their condition, each behind "- ", and an empty condition
        // writes "- (empty)" in the same style.
        if (condition.filterCount() == 0) {
            appendIndent(builder, indent + 1).append("- (empty)\n");
            return;
        }

        for (ConditionFilterState filter : condition.filters()) {
            appendIndent(builder, indent + 1)
                    .append("- ")
                    .append(formatFilter(filter))
                    .append('\n');
        }
    }

    /**
     * Flags come first and always in the order [Off], [Must], [Not], each followed by a space,
     * then the field label and the comparison text. Emptiness checks print no value.
     */
    private static String formatFilter(ConditionFilterState filter) {
        StringBuilder builder = new StringBuilder();
        if (!filter.enabled()) {
            builder.append("[Off] ");
        }
        if (filter.mustBeMet()) {
            builder.append("[Must] ");
        }
        if (filter.negated()) {
            builder.append("[Not] ");
        }

        builder.append(filter.fieldLabel());
        switch (filter.comparison()) {
            case IS_EMPTY -> builder.append(" is empty");
            case IS_NOT_EMPTY -> builder.append(" is filled");
            case CONTAINS -> builder.append(" contains ").append(rawValue(filter));
            case EQUALS -> builder.append(" = ").append(rawValue(filter));
            case NOT_EQUALS -> builder.append(" != ").append(rawValue(filter));
            case GREATER_THAN -> builder.append(" > ").append(rawValue(filter));
            case GREATER_THAN_OR_EQUAL -> builder.append(" >= ").append(rawValue(filter));
            case LESS_THAN -> builder.append(" < ").append(rawValue(filter));
            case LESS_THAN_OR_EQUAL -> builder.append(" <= ").append(rawValue(filter));
            default -> {
            }
        }

        return builder.toString();
    }

    /**
     * For the NBT-path field the path and expected value are joined as "path -> value", for
     * example "a.b -> 5". Other fields print their value, or its default, through valueOrDefault.
     */
    private static String rawValue(ConditionFilterState filter) {
        return switch (filter.field()) {
            case SELL_ITEM_NBT_PATH -> filter.nbtPathValue() + " -> " + filter.nbtExpectedValue();
            default -> filter.valueOrDefault();
        };
    }

    /**
     * Adds two spaces per depth level, so depth 3 writes six spaces; it returns the builder so
     * callers can chain appends.
     */
    private static StringBuilder appendIndent(StringBuilder builder, int indent) {
        for (int depth = 0; depth < indent; depth++) {
            builder.append("  ");
        }
        return builder;
    }
}
