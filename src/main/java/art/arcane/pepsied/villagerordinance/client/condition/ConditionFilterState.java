package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * One field filter of an editor condition. Everything it holds lives in value(), which the editor
 * state codec stores as is: an enchantment is kept as "id" or "id@level" (the form the server reads
 * back from the matcher argument), and an NBT filter as the path, a line break, then the expected
 * value. A blank value stands for the field's default, which valueOrDefault() supplies.
 */
public final class ConditionFilterState {
    /**
     * The first '@' splits the id from the level. An identifier cannot hold '@'.
     */
    private static final char ENCHANTMENT_LEVEL_SEPARATOR = '@';
    private static final char NBT_VALUE_SEPARATOR = '\n';

    private ConditionField field;
    private boolean enabled;
    private boolean negated;
    private boolean mustBeMet;
    private ConditionComparison comparison;
    private String value;

    /**
     * A new filter starts disabled, not negated and not required.
     */
    private ConditionFilterState(ConditionField field) {
        this.field = Objects.requireNonNull(field, "field");
        this.comparison = defaultComparison(field);
        this.value = "";
    }

    /**
     * A disabled filter on the field, with the field's default comparison and a blank value.
     */
    public static ConditionFilterState defaults(ConditionField field) {
        return new ConditionFilterState(field);
    }

    public static ConditionFilterState enabledDefaults(ConditionField field) {
        ConditionFilterState filter = new ConditionFilterState(field);
        filter.enabled = true;
        return filter;
    }

    /**
     * Labels are distinct and the NBT label starts with the sell item label; the text parser relies
     * on both.
     */
    public static String labelForField(ConditionField field) {
        return switch (Objects.requireNonNull(field, "field")) {
            case SELL_ITEM -> "Sell Item";
            case SELL_ITEM_ENCHANTMENT -> "Sell Item Enchantment";
            case SELL_ITEM_EFFECT -> "Sell Item Effect";
            case SELL_ITEM_NBT_PATH -> "Sell Item NBT";
            case FIRST_BUY_ITEM -> "First Buy Item";
            case SECOND_BUY_ITEM -> "Second Buy Item";
            case TRADE_ROW -> "Trade Row";
            case TIER -> "Tier";
            case BASE_PRICE -> "Base Price";
            case VISIBILITY -> "Visibility";
        };
    }

    /**
     * Drops the minecraft namespace, so "minecraft:emerald" shows as "emerald"; other namespaces
     * stay.
     */
    public static String displayIdentifier(String id) {
        // A null id reads as an empty string.
        String text = Objects.requireNonNullElse(id, "").trim();
        return text.startsWith("minecraft:") ? text.substring("minecraft:".length()) : text;
    }

    /**
     * The enchantment's name at its highest level, e.g. "Sharpness V"; the plain id when the
     * enchantment is not registered.
     */
    public static String displayEnchantmentNameWithMaxLevel(String enchantmentId) {
        Identifier identifier = Identifier.tryParse(Objects.requireNonNullElse(enchantmentId, "").trim());
        Enchantment enchantment = Minecraft12111Compat.enchantmentById(identifier);
        if (enchantment == null) {
            return displayIdentifier(enchantmentId);
        }
        return Minecraft12111Compat.enchantmentFullName(identifier, enchantment.getMaxLevel()).getString();
    }

    /**
     * The highest level of the enchantment, so a picked enchantment asks for its best book; blank
     * (any level) when the enchantment is not registered.
     */
    public static String defaultEnchantmentMinimumLevel(String enchantmentId) {
        Identifier identifier = Identifier.tryParse(Objects.requireNonNullElse(enchantmentId, "").trim());
        Enchantment enchantment = Minecraft12111Compat.enchantmentById(identifier);
        return enchantment == null ? "" : Integer.toString(enchantment.getMaxLevel());
    }

    /**
     * The value is an immutable String, so the copy and the original never share changes.
     */
    public ConditionFilterState copy() {
        ConditionFilterState copy = new ConditionFilterState(this.field);
        copy.enabled = this.enabled;
        copy.negated = this.negated;
        copy.mustBeMet = this.mustBeMet;
        copy.comparison = this.comparison;
        copy.value = this.value;
        return copy;
    }

    public ConditionField field() {
        return this.field;
    }

    /**
     * A new field starts over with its default comparison and a blank value, since the old value
     * would not fit it.
     */
    public void setField(ConditionField field) {
        // Setting the same field again also clears the value and resets the comparison.
        this.field = Objects.requireNonNull(field, "field");
        this.comparison = defaultComparison(field);
        this.value = "";
    }

    public boolean enabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void toggleEnabled() {
        this.enabled = !this.enabled;
    }

    public boolean negated() {
        return this.negated;
    }

    public void setNegated(boolean negated) {
        this.negated = negated;
    }

    public void toggleNegated() {
        this.negated = !this.negated;
    }

    public boolean mustBeMet() {
        return this.mustBeMet;
    }

    public void setMustBeMet(boolean mustBeMet) {
        this.mustBeMet = mustBeMet;
    }

    public void toggleMustBeMet() {
        this.mustBeMet = !this.mustBeMet;
    }

    public ConditionComparison comparison() {
        return this.comparison;
    }

    public void setComparison(ConditionComparison comparison) {
        this.comparison = Objects.requireNonNull(comparison, "comparison");
    }

    /**
     * Steps through the comparisons the field allows; a comparison the field does not list moves
     * to the first one.
     */
    public void cycleComparison() {
        List<ConditionComparison> comparisons = this.field.comparisons();
        int index = comparisons.indexOf(this.comparison);
        // With [EQUALS, NOT_EQUALS, CONTAINS] and CONTAINS set, (2 + 1) % 3 = 0 wraps back to
        // EQUALS. An unlisted comparison gives indexOf -1 and lands on 0.
        this.comparison = comparisons.get((index + 1) % comparisons.size());
    }

    public String comparisonLabel() {
        return switch (this.comparison) {
            case EQUALS -> "=";
            case NOT_EQUALS -> "!=";
            case CONTAINS -> "contains";
            case GREATER_THAN -> ">";
            case GREATER_THAN_OR_EQUAL -> ">=";
            case LESS_THAN -> "<";
            case LESS_THAN_OR_EQUAL -> "<=";
            case IS_EMPTY -> "is empty";
            case IS_NOT_EMPTY -> "is filled";
        };
    }

    public String value() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * The value as entered, not trimmed, or the field's default when it is blank. An enchantment
     * without an id gets the default id and keeps its level. NBT filters have no default.
     */
    public String valueOrDefault() {
        // A blank NBT value stays blank.
        if (this.field == ConditionField.SELL_ITEM_NBT_PATH) {
            return this.value;
        }
        if (this.field == ConditionField.SELL_ITEM_ENCHANTMENT) {
            String enchantmentId = enchantmentIdPart();
            // "@3" becomes "minecraft:mending@3", and "" becomes "minecraft:mending". The level
            // part is trimmed and the id part is not.
            return joinEnchantment(enchantmentId.isBlank() ? defaultValue(this.field) : enchantmentId, enchantmentMinimumLevelValue());
        }
        return this.value.isBlank() ? defaultValue(this.field) : this.value;
    }

    public String displayValue() {
        // Empty and filled comparisons take no value and show a placeholder instead.
        if (!requiresValue()) {
            return this.comparison == ConditionComparison.IS_EMPTY ? "(empty)" : "(filled)";
        }
        return switch (this.field) {
            case SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> displayIdentifier(valueOrDefault());
            // "minecraft:sharpness@4" shows as "sharpness (min 4)".
            case SELL_ITEM_ENCHANTMENT -> enchantmentMinimumLevelValue().isEmpty()
                    ? enchantmentDisplayId()
                    : enchantmentDisplayId() + " (min " + enchantmentMinimumLevelValue() + ")";
            case SELL_ITEM_EFFECT -> effectDisplayId();
            // "a.b\n5" shows as "a.b -> 5".
            case SELL_ITEM_NBT_PATH -> nbtPathValue() + " -> " + nbtExpectedValue();
            case TRADE_ROW, TIER, BASE_PRICE, VISIBILITY -> valueOrDefault();
        };
    }

    public boolean requiresValue() {
        return this.comparison != ConditionComparison.IS_EMPTY && this.comparison != ConditionComparison.IS_NOT_EMPTY;
    }

    public boolean numericField() {
        // VISIBILITY is not numeric even though it sits with the numeric fields in displayValue.
        return this.field == ConditionField.TRADE_ROW || this.field == ConditionField.TIER || this.field == ConditionField.BASE_PRICE;
    }

    public String fieldLabel() {
        return labelForField(this.field);
    }

    /**
     * Example: "[Must] [Not] Sell Item = enchanted_book".
     */
    public String summary() {
        StringBuilder builder = new StringBuilder();
        if (!this.enabled) {
            builder.append("[Off] ");
        }
        if (this.mustBeMet) {
            builder.append("[Must] ");
        }
        if (this.negated) {
            builder.append("[Not] ");
        }
        builder.append(fieldLabel()).append(' ').append(comparisonLabel());
        // The value is left out for comparisons that take none, which avoids a second "(empty)".
        if (requiresValue()) {
            builder.append(' ').append(displayValue());
        }
        return builder.toString();
    }

    public String nbtPathValue() {
        int separator = this.value.indexOf(NBT_VALUE_SEPARATOR);
        // With no line break, the whole value is the path and the expected value is empty.
        return separator < 0 ? this.value : this.value.substring(0, separator);
    }

    /**
     * Line breaks in the path become spaces, so the first line break always ends the path.
     */
    public void setNbtPathValue(String path) {
        String safePath = Objects.requireNonNull(path, "path").replace(NBT_VALUE_SEPARATOR, ' ');
        // With a value of "a.b\n5", setNbtPathValue("c") gives "c\n5". A value without a line
        // break gains one, giving "c\n".
        this.value = safePath + NBT_VALUE_SEPARATOR + nbtExpectedValue();
    }

    public String nbtExpectedValue() {
        int separator = this.value.indexOf(NBT_VALUE_SEPARATOR);
        // Only the first line break splits, so the expected value may itself hold line breaks.
        return separator < 0 ? "" : this.value.substring(separator + 1);
    }

    public void setNbtExpectedValue(String expectedValue) {
        this.value = nbtPathValue() + NBT_VALUE_SEPARATOR + Objects.requireNonNull(expectedValue, "expectedValue");
    }

    /**
     * Keeps the minimum level already set.
     */
    public void setEnchantmentIdValue(String enchantmentId) {
        // With a value of "minecraft:sharpness@3", setting "minecraft:mending" gives
        // "minecraft:mending@3".
        this.value = joinEnchantment(Objects.requireNonNull(enchantmentId, "enchantmentId").trim(), enchantmentMinimumLevelValue());
    }

    /**
     * Blank means any level.
     */
    public String enchantmentMinimumLevelValue() {
        int separator = this.value.indexOf(ENCHANTMENT_LEVEL_SEPARATOR);
        return separator < 0 ? "" : this.value.substring(separator + 1).trim();
    }

    public void setEnchantmentMinimumLevel(String minimumLevel) {
        // A blank level drops the '@', so "minecraft:sharpness@3" becomes "minecraft:sharpness".
        this.value = joinEnchantment(enchantmentIdPart(), Objects.requireNonNull(minimumLevel, "minimumLevel").trim());
    }

    public String enchantmentDisplayId() {
        String enchantmentId = enchantmentIdPart();
        return displayIdentifier(enchantmentId.isBlank() ? defaultValue(ConditionField.SELL_ITEM_ENCHANTMENT) : enchantmentId);
    }

    public void setEffectIdValue(String effectId) {
        this.value = Objects.requireNonNull(effectId, "effectId").trim();
    }

    public String effectDisplayId() {
        return displayIdentifier(valueOrDefault());
    }

    private String enchantmentIdPart() {
        int separator = this.value.indexOf(ENCHANTMENT_LEVEL_SEPARATOR);
        return separator < 0 ? this.value : this.value.substring(0, separator);
    }

    private static String joinEnchantment(String enchantmentId, String minimumLevel) {
        // An empty level writes no '@', so a cleared level reads back as blank.
        return minimumLevel.isEmpty() ? enchantmentId : enchantmentId + ENCHANTMENT_LEVEL_SEPARATOR + minimumLevel;
    }

    private static ConditionComparison defaultComparison(ConditionField field) {
        return switch (field) {
            // Enchantment and effect filters default to containment, base price to an upper bound,
            // and every other field to equality.
            case SELL_ITEM_ENCHANTMENT, SELL_ITEM_EFFECT -> ConditionComparison.CONTAINS;
            case BASE_PRICE -> ConditionComparison.LESS_THAN_OR_EQUAL;
            default -> ConditionComparison.EQUALS;
        };
    }

    /**
     * An unset visibility means LOCKED, so the edit screen's toggle turns it to VISIBLE first.
     */
    private static String defaultValue(ConditionField field) {
        return switch (field) {
            case SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> "minecraft:emerald";
            case SELL_ITEM_ENCHANTMENT -> "minecraft:mending";
            case SELL_ITEM_EFFECT -> "minecraft:saturation";
            case SELL_ITEM_NBT_PATH -> "";
            case TRADE_ROW, TIER, BASE_PRICE -> "1";
            case VISIBILITY -> "LOCKED";
        };
    }
}
