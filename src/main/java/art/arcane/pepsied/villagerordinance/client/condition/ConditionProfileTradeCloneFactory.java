/*
 * Builds a condition editor model from the offers in a trade view, with one condition entry per
 * offer joined by AND at the root. Each entry gets equality filters on the trade row and on the
 * sell and buy item ids. It then gets either one filter per leaf of the sell item's tag data, or
 * the sell item's enchantment and effect filters, and finally an upper bound on base price.
 * Entries that end up with no filters are not added to the model.
 */
package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshotNbt;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public final class ConditionProfileTradeCloneFactory {
    private ConditionProfileTradeCloneFactory() {
    }

    public static ConditionEditorModel fromTradeViewState(TradeViewState tradeViewState) {
        return fromTradeViewState(tradeViewState, false);
    }

    public static ConditionEditorModel fromTradeViewState(TradeViewState tradeViewState, boolean includeSellItemNbt) {
        Objects.requireNonNull(tradeViewState, "tradeViewState");

        // clearAll removes whatever defaults() puts in the model, and the root operator is set
        // explicitly, so the result depends only on the offers.
        ConditionEditorModel model = ConditionEditorModel.defaults();
        model.clearAll();
        model.setRootOperator(ConditionOperator.AND);

        for (OfferSnapshot offer : tradeViewState.offers()) {
            ConditionEntryState condition = cloneOffer(offer, includeSellItemNbt);
            if (condition.filterCount() > 0) {
                model.addCondition(condition);
            }
        }

        return model;
    }

    private static ConditionEntryState cloneOffer(OfferSnapshot offer, boolean includeSellItemNbt) {
        ConditionEntryState condition = ConditionEntryState.defaults();
        // Filters added by defaults() are cleared so the entry holds only the cloned filters.
        condition.clearFilters();

        // The trade row is compared as decimal text, using the row number shown to the user.
        addNumericFilter(condition, ConditionField.TRADE_ROW, offer.meta().userFacingTradeRow());

        addItemFilter(condition, ConditionField.SELL_ITEM, offer.sellItem());
        addItemFilter(condition, ConditionField.FIRST_BUY_ITEM, offer.firstBuyItem());
        if (!offer.secondBuyItem().empty()) {
            addItemFilter(condition, ConditionField.SECOND_BUY_ITEM, offer.secondBuyItem());
        }

        // When true, every tag leaf becomes a path/expected-value filter in place of the
        // enchantment and effect filters. When false, each enchantment gets one filter and each
        // distinct effect id gets one filter.
        if (includeSellItemNbt) {
            addSellItemNbtFilters(condition, offer.sellItem());
        } else {
            for (EnchantmentSnapshot enchantment : offer.sellItemEnchantments()) {
                addEnchantmentFilter(condition, enchantment);
            }
            addEffectFilters(condition, offer.sellItem());
        }
        // The comparison is less-than-or-equal, so a base price of 12 gives a filter that passes
        // base prices of 12 or lower.
        addBasePriceFilter(condition, offer.basePrice());

        return condition;
    }

    /**
     * Empty stacks add no filter. Only the item id is set as the value, so count and other stack
     * data are not part of this filter.
     */
    private static void addItemFilter(ConditionEntryState condition, ConditionField field, ItemStackSnapshot itemStack) {
        if (itemStack.empty()) {
            return;
        }

        ConditionFilterState filter = ConditionFilterState.enabledDefaults(field);
        filter.setComparison(ConditionComparison.EQUALS);
        filter.setValue(itemStack.itemId());
        condition.addFilter(filter);
    }

    private static void addNumericFilter(ConditionEntryState condition, ConditionField field, int value) {
        ConditionFilterState filter = ConditionFilterState.enabledDefaults(field);
        filter.setComparison(ConditionComparison.EQUALS);
        filter.setValue(Integer.toString(value));
        condition.addFilter(filter);
    }

    private static void addBasePriceFilter(ConditionEntryState condition, int basePrice) {
        ConditionFilterState filter = ConditionFilterState.enabledDefaults(ConditionField.BASE_PRICE);
        filter.setComparison(ConditionComparison.LESS_THAN_OR_EQUAL);
        filter.setValue(Integer.toString(basePrice));
        condition.addFilter(filter);
    }

    private static void addEnchantmentFilter(ConditionEntryState condition, EnchantmentSnapshot enchantment) {
        ConditionFilterState filter = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_ENCHANTMENT);
        filter.setEnchantmentIdValue(enchantment.enchantmentId());
        // The enchantment id is stored, and the snapshot's level is set as the minimum level in
        // decimal text, e.g. level 3 becomes "3".
        filter.setEnchantmentMinimumLevel(Integer.toString(enchantment.level()));
        condition.addFilter(filter);
    }

    private static void addEffectFilters(ConditionEntryState condition, ItemStackSnapshot itemStack) {
        // The LinkedHashSet drops repeated effect ids but keeps first-seen order, so each distinct
        // effect yields one filter.
        Set<String> effectIds = new LinkedHashSet<>(ItemStackSnapshotNbt.effectIds(itemStack));
        for (String effectId : effectIds) {
            ConditionFilterState filter = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_EFFECT);
            filter.setEffectIdValue(effectId);
            condition.addFilter(filter);
        }
    }

    private static void addSellItemNbtFilters(ConditionEntryState condition, ItemStackSnapshot itemStack) {
        // The predicate accepts every path, so every leaf value in the item's tag data becomes a
        // filter.
        for (ItemStackSnapshotNbt.NbtPathValue entry : ItemStackSnapshotNbt.flattenItemTagLeafValues(itemStack, path -> true)) {
            ConditionFilterState filter = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_NBT_PATH);
            filter.setNbtPathValue(entry.path());
            filter.setNbtExpectedValue(entry.value());
            condition.addFilter(filter);
        }
    }
}
