/*
 * Turns indented text in the layout the condition formatter writes back into a condition editor
 * model. The text is first split into significant lines, each with its source line number, an
 * indent level and trimmed text. A recursive-descent parser then reads these lines through one
 * shared cursor. Group, node and condition parsing each consume their own header line and their
 * children, and stop at the first line that is shallower than their body. Every failure is
 * reported as a checked ParseException carrying the source line number.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public final class ConditionTextParser {
    /**
     * Matches a whole child-marker line such as "[3]". The number is not compared with the child's
     * position, so any digits are accepted.
     */
    private static final Pattern CHILD_MARKER_PATTERN = Pattern.compile("\\[\\d+]");
    /**
     * Labels are sorted longest first so that, when one label is a prefix of another,
     * parseFilter's startsWith scan tries the longer label first.
     */
    private static final List<String> FIELD_LABELS = List.of(
            ConditionFilterState.labelForField(ConditionField.SELL_ITEM_NBT_PATH),
            ConditionFilterState.labelForField(ConditionField.SELL_ITEM_ENCHANTMENT),
            ConditionFilterState.labelForField(ConditionField.SELL_ITEM_EFFECT),
            ConditionFilterState.labelForField(ConditionField.FIRST_BUY_ITEM),
            ConditionFilterState.labelForField(ConditionField.SECOND_BUY_ITEM),
            ConditionFilterState.labelForField(ConditionField.TRADE_ROW),
            ConditionFilterState.labelForField(ConditionField.BASE_PRICE),
            ConditionFilterState.labelForField(ConditionField.SELL_ITEM),
            ConditionFilterState.labelForField(ConditionField.VISIBILITY),
            ConditionFilterState.labelForField(ConditionField.TIER)
    ).stream().sorted(Comparator.comparingInt(String::length).reversed()).toList();

    private ConditionTextParser() {
    }

    /**
     * Each call builds a fresh Parser with its own cursor.
     */
    public static ConditionEditorModel parse(String text) throws ParseException {
        return new Parser(text).parse();
    }

    public static final class ParseException extends Exception {
        /**
         * One-based line in the original text, counting the blank, comment and header lines that
         * were skipped.
         */
        private final int lineNumber;

        public ParseException(int lineNumber, String message) {
            super("Line " + lineNumber + ": " + message);
            this.lineNumber = lineNumber;
        }

        public int lineNumber() {
            return lineNumber;
        }
    }

    private static final class Parser {
        private final List<Line> lines;
        /**
         * Cursor into lines, shared by all the recursive parse methods; each one advances past
         * exactly the lines it consumed.
         */
        private int index;

        private Parser(String text) {
            Objects.requireNonNull(text, "text");
            this.lines = ConditionTextParser.parseLines(text);
        }

        /**
         * Parses the root group at indent 0 and requires that every line was consumed by it.
         */
        private ConditionEditorModel parse() throws ParseException {
            if (lines.isEmpty()) {
                throw new ParseException(1, "Expected a root group, but the text is empty.");
            }

            ConditionGroupState parsedRoot = parseGroup(0);
            if (index < lines.size()) {
                throw error(peek(), "Unexpected extra content after the root group.");
            }

            // Fills in the default model's own root group rather than replacing it: everything is
            // cleared, the root's flags are copied over, and a copy of each parsed child is added.
            ConditionEditorModel model = ConditionEditorModel.defaults();
            model.clearAll();
            model.rootGroup().setEnabled(parsedRoot.enabled());
            model.rootGroup().setOperator(parsedRoot.operator());
            model.rootGroup().setSingleOfferScope(parsedRoot.singleOfferScope());
            for (ConditionEditorNodeState child : parsedRoot.children()) {
                model.rootGroup().addChild(child.copyNode());
            }
            return model;
        }

        /**
         * Reads the header, then either a single "(empty)" line at indent+1 or a run of "[n]"
         * markers at indent+1, each followed by a node at indent+2.
         */
        private ConditionGroupState parseGroup(int expectedIndent) throws ParseException {
            Line line = requireLine(expectedIndent, "group");
            GroupHeader header = parseGroupHeader(line);
            advance();

            ConditionGroupState group = ConditionGroupState.defaults();
            group.setEnabled(header.enabled());
            group.setOperator(header.operator());
            group.setSingleOfferScope(header.singleOfferScope());
            group.clearChildren();

            if (isIndentedLiteral(expectedIndent + 1, "(empty)")) {
                advance();
                return group;
            }

            // A line shallower than indent+1 ends this group and is left for the caller. A deeper
            // line, or a line at indent+1 that is not a marker, is an error.
            while (hasNext()) {
                Line next = peek();
                if (next.indent() < expectedIndent + 1) {
                    break;
                }
                if (next.indent() > expectedIndent + 1) {
                    throw error(next, "Unexpected indentation inside group.");
                }
                if (!CHILD_MARKER_PATTERN.matcher(next.text()).matches()) {
                    throw error(next, "Expected a child marker like [1].");
                }

                advance();
                group.addChild(parseNode(expectedIndent + 2));
            }
            return group;
        }

        /**
         * Chooses between the two node kinds from the start of the line's text. A group header
         * therefore must begin with "Group " and a condition header with "Condition".
         */
        private ConditionEditorNodeState parseNode(int expectedIndent) throws ParseException {
            Line line = requireLine(expectedIndent, "condition or group");
            if (line.text().startsWith("Group ")) {
                return parseGroup(expectedIndent);
            }
            if (line.text().startsWith("Condition")) {
                return parseCondition(expectedIndent);
            }
            throw error(line, "Expected a group or condition.");
        }

        /**
         * Filters sit at indent+1 below the header, each as a "- " line, unless the body is a
         * single empty marker.
         */
        private ConditionEntryState parseCondition(int expectedIndent) throws ParseException {
            Line line = requireLine(expectedIndent, "condition");
            boolean enabled = parseConditionEnabled(line);
            advance();

            ConditionEntryState condition = ConditionEntryState.defaults();
            condition.setEnabled(enabled);
            condition.clearFilters();

            // The formatter writes an empty condition as "- (empty)"
            if (isIndentedLiteral(expectedIndent + 1, "(empty)") || isIndentedLiteral(expectedIndent + 1, "- (empty)")) {
                advance();
                return condition;
            }

            // A line at filter depth that does not start with "- " ends the condition without an
            // error here. Back in the enclosing group that line is two levels too deep, so
            // parseGroup rejects it for its indentation.
            while (hasNext()) {
                Line next = peek();
                if (next.indent() < expectedIndent + 1) {
                    break;
                }
                if (next.indent() > expectedIndent + 1) {
                    throw error(next, "Unexpected indentation inside condition.");
                }
                if (!next.text().startsWith("- ")) {
                    break;
                }

                condition.addFilter(parseFilter(next));
                advance();
            }
            return condition;
        }

        /**
         * Consumes the flag prefixes, matches a field label, then parses the comparison and value
         * that follow the label.
         */
        private ConditionFilterState parseFilter(Line line) throws ParseException {
            // Drops the leading "- " that parseCondition already checked for.
            String remaining = line.text().substring(2).trim();
            boolean enabled = true;
            boolean mustBeMet = false;
            boolean negated = false;
            boolean consumedFlag;
            // Flags may appear in any order and may repeat, for example "[Not] [Off] Tier = 2".
            // The loop ends at the first text that is not a flag.
            do {
                consumedFlag = false;
                if (remaining.startsWith("[Off] ")) {
                    enabled = false;
                    remaining = remaining.substring(6).trim();
                    consumedFlag = true;
                } else if (remaining.startsWith("[Must] ")) {
                    mustBeMet = true;
                    remaining = remaining.substring(7).trim();
                    consumedFlag = true;
                } else if (remaining.startsWith("[Not] ")) {
                    negated = true;
                    remaining = remaining.substring(6).trim();
                    consumedFlag = true;
                }
            } while (consumedFlag);

            ConditionField field = null;
            String fieldLabel = null;
            // Takes the first label in longest-first order that prefixes the text, so the longest
            // label that fits wins.
            for (String candidate : FIELD_LABELS) {
                if (remaining.startsWith(candidate)) {
                    field = fieldForLabel(candidate);
                    fieldLabel = candidate;
                    break;
                }
            }

            if (field == null || fieldLabel == null) {
                throw error(line, "Unknown field label.");
            }

            // The suffix keeps its leading space, which parseComparison expects, for example " >=
            // 3".
            String suffix = remaining.substring(fieldLabel.length());
            ParsedComparison parsedComparison = parseComparison(line, suffix);

            ConditionFilterState filter = ConditionFilterState.defaults(field);
            filter.setEnabled(enabled);
            filter.setMustBeMet(mustBeMet);
            filter.setNegated(negated);
            filter.setComparison(parsedComparison.comparison());
            applyFilterValue(filter, parsedComparison.value(), line);
            return filter;
        }

        /**
         * The line text was trimmed, so an operator with nothing after it, such as "Tier =", has
         * no trailing space. It then matches no case and fails as an unknown operator rather than
         * as a missing value.
         */
        private ParsedComparison parseComparison(Line line, String suffix) throws ParseException {
            // Both emptiness checks must match exactly, so any text after them is rejected.
            if (suffix.equals(" is empty")) {
                return new ParsedComparison(ConditionComparison.IS_EMPTY, "");
            }
            if (suffix.equals(" is filled")) {
                return new ParsedComparison(ConditionComparison.IS_NOT_EMPTY, "");
            }
            if (suffix.startsWith(" contains ")) {
                return new ParsedComparison(ConditionComparison.CONTAINS, suffix.substring(" contains ".length()));
            }
            if (suffix.startsWith(" != ")) {
                return new ParsedComparison(ConditionComparison.NOT_EQUALS, suffix.substring(" != ".length()));
            }
            if (suffix.startsWith(" >= ")) {
                return new ParsedComparison(ConditionComparison.GREATER_THAN_OR_EQUAL, suffix.substring(" >= ".length()));
            }
            if (suffix.startsWith(" <= ")) {
                return new ParsedComparison(ConditionComparison.LESS_THAN_OR_EQUAL, suffix.substring(" <= ".length()));
            }
            if (suffix.startsWith(" = ")) {
                return new ParsedComparison(ConditionComparison.EQUALS, suffix.substring(" = ".length()));
            }
            if (suffix.startsWith(" > ")) {
                return new ParsedComparison(ConditionComparison.GREATER_THAN, suffix.substring(" > ".length()));
            }
            if (suffix.startsWith(" < ")) {
                return new ParsedComparison(ConditionComparison.LESS_THAN, suffix.substring(" < ".length()));
            }

            throw error(line, "Unknown comparison operator.");
        }

        /**
         * Comparisons that need no value ignore it here. Otherwise the value is trimmed and must
         * not be empty.
         */
        private void applyFilterValue(ConditionFilterState filter, String rawValue, Line line) throws ParseException {
            if (!filter.requiresValue()) {
                return;
            }

            String trimmed = rawValue.trim();
            if (trimmed.isEmpty()) {
                throw error(line, "Expected a value after the comparison operator.");
            }

            if (filter.field() == ConditionField.SELL_ITEM_NBT_PATH) {
                // Only the first " -> " splits the text, so the expected value may itself contain
                // " -> ". Both sides stay as given, and either may be empty. The line lost its
                // outer spaces, so one goes back on each end before the separator is looked up.
                String padded = " " + trimmed + " ";
                // Example: "a.b -> 5" pads to " a.b -> 5 " with the separator at 4. The path is
                // then "a.b" and the expected value is "5". For "-> 5" the separator is at 0, so
                // the path is empty.
                int separator = padded.indexOf(" -> ");
                if (separator < 0) {
                    throw error(line, "NBT fields must use the format <path> -> <value>.");
                }
                filter.setNbtPathValue(separator == 0 ? "" : padded.substring(1, separator));
                // Example: "a ->" pads to " a -> ", length 6, with the separator at 2. Then 2+4
                // reaches the length, so the expected value is empty.
                filter.setNbtExpectedValue(separator + 4 >= padded.length() ? "" : padded.substring(separator + 4, padded.length() - 1));
                return;
            }

            filter.setValue(trimmed);
        }

        /**
         * Only these two exact texts are accepted, so extra spacing or other tags fail.
         */
        private boolean parseConditionEnabled(Line line) throws ParseException {
            if ("Condition".equals(line.text())) {
                return true;
            }
            if ("Condition [Off]".equals(line.text())) {
                return false;
            }
            throw error(line, "Condition lines must be either 'Condition' or 'Condition [Off]'.");
        }

        /**
         * Accepts lines like "Group OR · Scope Set [Off]". The "[Off]" tag is taken off the end
         * first, and the operator is read between "Group " and the " · Scope " separator.
         */
        private GroupHeader parseGroupHeader(Line line) throws ParseException {
            String text = line.text();
            boolean enabled = true;
            if (text.endsWith(" [Off]")) {
                enabled = false;
                text = text.substring(0, text.length() - 6);
            }

            if (!text.startsWith("Group ")) {
                throw error(line, "Group lines must start with 'Group'.");
            }

            int operatorStart = "Group ".length();
            // The separator must include the middle dot exactly; the search starts after "Group "
            // so that the operator text lies between the two.
            int separatorIndex = text.indexOf(" · Scope ", operatorStart);
            if (separatorIndex < 0) {
                throw error(line, "Group lines must include '· Scope'.");
            }

            String operatorText = text.substring(operatorStart, separatorIndex).trim();
            String scopeText = text.substring(separatorIndex + " · Scope ".length()).trim();
            ConditionOperator operator;
            try {
                // Upper-casing with the root locale makes operator names case-insensitive; a name
                // that is not an enum constant becomes a ParseException.
                operator = ConditionOperator.valueOf(operatorText.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException exception) {
                throw error(line, "Unknown group operator '" + operatorText + "'.");
            }

            boolean singleOfferScope;
            // Scope words are compared case-insensitively, with Row meaning one offer and Set
            // meaning the whole set.
            if ("Row".equalsIgnoreCase(scopeText)) {
                singleOfferScope = true;
            } else if ("Set".equalsIgnoreCase(scopeText)) {
                singleOfferScope = false;
            } else {
                throw error(line, "Scope must be either Set or Row.");
            }

            return new GroupHeader(enabled, operator, singleOfferScope);
        }

        /**
         * Checks the next line without consuming it, and is false at the end of the text.
         */
        private boolean isIndentedLiteral(int expectedIndent, String literal) {
            return hasNext() && peek().indent() == expectedIndent && peek().text().equals(literal);
        }

        /**
         * Returns the current line without advancing, after checking that it exists and sits at
         * exactly the expected indent.
         */
        private Line requireLine(int expectedIndent, String expectedDescription) throws ParseException {
            if (!hasNext()) {
                int lineNumber = lines.isEmpty() ? 1 : lines.get(lines.size() - 1).lineNumber();
                throw new ParseException(lineNumber, "Expected " + expectedDescription + ", but reached the end of the text.");
            }

            Line line = peek();
            if (line.indent() != expectedIndent) {
                throw error(line, "Expected " + expectedDescription + " at indentation level " + expectedIndent + ".");
            }
            return line;
        }

        private boolean hasNext() {
            return index < lines.size();
        }

        private Line peek() {
            return lines.get(index);
        }

        private void advance() {
            index++;
        }

        /**
         * Appends the offending line's trimmed text to the message, which ParseException prefixes
         * with "Line N: ".
         */
        private ParseException error(Line line, String message) {
            return new ParseException(line.lineNumber(), message + " Found: " + line.text());
        }
    }

    /**
     * One significant line, with its source line number, its indent level and its trimmed text.
     */
    private record Line(int lineNumber, int indent, String text) {
    }

    private record ParsedComparison(ConditionComparison comparison, String value) {
    }

    private record GroupHeader(boolean enabled, ConditionOperator operator, boolean singleOfferScope) {
    }

    /**
     * Returns the first field, in declaration order, whose label equals the given text.
     */
    private static ConditionField fieldForLabel(String label) {
        for (ConditionField field : ConditionField.values()) {
            if (ConditionFilterState.labelForField(field).equals(label)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Unknown field label: " + label);
    }

    /**
     * Drops lines that are blank, or whose trimmed text starts with "#", "Profile:" or "Version:",
     * while keeping the original numbering.
     */
    private static List<Line> parseLines(String text) {
        // Splits on any line break sequence, so both LF and CRLF input work; the -1 limit keeps
        // trailing empty strings, which are then skipped as blank.
        String[] rawLines = text.split("\\R", -1);
        List<Line> lines = new ArrayList<>();
        for (int index = 0; index < rawLines.length; index++) {
            String rawLine = rawLines[index];
            String trimmed = rawLine.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("Profile:") || trimmed.startsWith("Version:")) {
                continue;
            }

            int leadingSpaces = 0;
            // Only space characters count toward the indent; tabs are trimmed from the text but
            // add no depth.
            while (leadingSpaces < rawLine.length() && rawLine.charAt(leadingSpaces) == ' ') {
                leadingSpaces++;
            }
            // Two spaces make one level, and integer division drops an odd extra space, so 5
            // spaces gives level 2.
            int indent = leadingSpaces / 2;
            lines.add(new Line(index + 1, indent, trimmed));
        }
        // Returns an unmodifiable list, so the parser's lines cannot change while it reads them.
        return List.copyOf(lines);
    }
}
