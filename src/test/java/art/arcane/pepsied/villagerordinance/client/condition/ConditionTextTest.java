package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionTextTest {
    @Test
    void formattedTextParsesBackIntoTheSameTree() throws Exception {
        ConditionEditorModel model = sampleModel();
        String text = ConditionTextFormatter.formatExploded(model);

        ConditionEditorModel parsed = ConditionTextParser.parse(text);

        assertEquals(text, ConditionTextFormatter.formatExploded(parsed));
        assertEquals(ConditionEditorStateCodec.serialize(model), ConditionEditorStateCodec.serialize(parsed));
        ConditionEntryState condition = parsed.conditionByPath(java.util.List.of(0));
        assertEquals("3", condition.filter(1).enchantmentMinimumLevelValue());
        assertEquals("{\"text\":\"a -> b\"}", condition.filter(2).nbtExpectedValue());
    }

    @Test
    void parseErrorsNameTheirLineCountingSkippedLines() {
        String text = """
                # pasted from the text view
                Group AND · Scope Set
                  [1]
                    Condition
                      - Tier ~ 3
                """;

        ConditionTextParser.ParseException error = assertThrows(ConditionTextParser.ParseException.class, () -> ConditionTextParser.parse(text));
        assertEquals(5, error.lineNumber());
        assertTrue(error.getMessage().startsWith("Line 5: Unknown comparison operator."), error.getMessage());

        assertEquals(2, assertThrows(ConditionTextParser.ParseException.class,
                () -> ConditionTextParser.parse("Group AND · Scope Set\nCondition")).lineNumber());
        assertEquals(1, assertThrows(ConditionTextParser.ParseException.class,
                () -> ConditionTextParser.parse("Group XOR · Scope Set")).lineNumber());
    }

    /**
     * Root OR over a condition with must, negated and disabled filters, a disabled single-trade
     * group, and an empty condition.
     */
    static ConditionEditorModel sampleModel() {
        ConditionEditorModel model = ConditionEditorModel.defaults();
        model.clearAll();
        model.setRootOperator(ConditionOperator.OR);

        ConditionEntryState book = model.addCondition();
        ConditionFilterState sellItem = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM);
        sellItem.setValue("minecraft:enchanted_book");
        sellItem.setMustBeMet(true);
        book.addFilter(sellItem);
        ConditionFilterState enchantment = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_ENCHANTMENT);
        enchantment.setEnchantmentIdValue("minecraft:sharpness");
        enchantment.setEnchantmentMinimumLevel("3");
        enchantment.setNegated(true);
        book.addFilter(enchantment);
        ConditionFilterState name = ConditionFilterState.defaults(ConditionField.SELL_ITEM_NBT_PATH);
        name.setNbtPathValue("display.Name");
        name.setNbtExpectedValue("{\"text\":\"a -> b\"}");
        book.addFilter(name);

        ConditionGroupState group = model.addGroup(java.util.List.of());
        group.setSingleOfferScope(true);
        group.setEnabled(false);
        ConditionEntryState row = group.addCondition();
        ConditionFilterState tier = ConditionFilterState.enabledDefaults(ConditionField.TIER);
        tier.setComparison(ConditionComparison.GREATER_THAN_OR_EQUAL);
        tier.setValue("2");
        row.addFilter(tier);

        model.addCondition().setEnabled(false);
        return model;
    }
}
