/*
 * Compiles condition trees, mostly from the client's condition editor model, and checks how
 * `ConditionEvaluator` matches and scores offer lists against them. The checks cover enchantment
 * levels, AND/OR and negation, single-offer versus trade-set scope, must-be-met fields, effect and
 * NBT-path fields, normalization and rejection at compile time, and the preview tier depth planned
 * for a tree. Offers come from two builders, `book` and `item`, that fill in fixed emerald prices
 * and second costs.
 */
package art.arcane.pepsied.villagerordinance.condition;

import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEntryState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionFilterState;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionEvaluatorTest {
    /**
     * One evaluator serves every test in the instance; each `matches` call compiles the model
     * again, so edits made between calls are seen.
     */
    private final ConditionEvaluator evaluator = new ConditionEvaluator();

    @Test
    void librarianBookMatchesOnlyAtTheMinimumEnchantmentLevel() {
        ConditionEditorModel model = emptyModel();
        ConditionEntryState condition = model.addCondition();
        // The short item id "enchanted_book" is accepted and normalized when compiled, as the
        // compile test shows for " Emerald ".
        condition.addFilter(filter(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "enchanted_book"));
        ConditionFilterState enchantment = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_ENCHANTMENT);
        enchantment.setEnchantmentIdValue("Sharpness");
        // With a minimum of level 3, a Sharpness book only fully matches at level 3 or above.
        enchantment.setEnchantmentMinimumLevel("3");
        condition.addFilter(enchantment);
        ConditionNode tree = evaluator.compile(model.toPayload());

        OfferSnapshot weakBook = book(0, 1, OfferVisibility.VISIBLE, "minecraft:sharpness", 2, 12);
        OfferSnapshot strongBook = book(2, 2, OfferVisibility.LOCKED, "minecraft:sharpness", 4, 20);
        OfferSnapshot otherBook = book(1, 1, OfferVisibility.VISIBLE, "minecraft:mending", 5, 9);

        // The level-2 Sharpness book and the Mending book each miss part of the condition, so the
        // pair does not match.
        assertTrue(evaluator.matchOfferCollection(List.of(weakBook, otherBook), tree).isEmpty());
        Optional<ConditionEvaluator.OfferCollectionMatch> match = evaluator.matchOfferCollection(List.of(weakBook, otherBook, strongBook), tree);
        // Only the level-4 book is matched, even though it is a locked offer.
        assertEquals(List.of(strongBook), match.orElseThrow().matchedOffers());

        // The weaker book earns part of the level point, so it beats a book of another enchantment.
        ConditionEvaluator.OfferCollectionScore weak = evaluator.scoreOfferCollection(List.of(weakBook), tree);
        ConditionEvaluator.OfferCollectionScore other = evaluator.scoreOfferCollection(List.of(otherBook), tree);
        assertEquals(1.0D + 2.0D / 3.0D, weak.matchedScore(), 1.0e-9D);
        // The Mending book only earns the item point, because its enchantment is a different one.
        assertEquals(1.0D, other.matchedScore(), 1.0e-9D);
        // The fields are matched score, total score, matched fields, total fields, matched
        // conditions and total conditions; the level-4 book scores 2 of 2 points, 2 of 2 fields
        // and 1 of 1 condition.
        assertEquals(new ConditionEvaluator.OfferCollectionScore(2.0D, 2.0D, 2, 2, 1, 1),
                evaluator.scoreOfferCollection(List.of(strongBook), tree));
    }

    @Test
    void operatorsNegationAndOfferScopeDecideWhichOffersMayMeetEachCondition() {
        OfferSnapshot dearBook = book(0, 1, OfferVisibility.VISIBLE, "minecraft:mending", 1, 30);
        OfferSnapshot cheapPaper = item(1, 1, "minecraft:paper", 5);
        List<OfferSnapshot> offers = List.of(dearBook, cheapPaper);

        ConditionEditorModel model = emptyModel();
        // Two conditions joined by the default root operator: sells an enchanted book, and costs
        // 10 or less.
        model.addCondition().addFilter(filter(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:enchanted_book"));
        model.addCondition().addFilter(filter(ConditionField.BASE_PRICE, ConditionComparison.LESS_THAN_OR_EQUAL, "10"));

        // Trade set scope: each condition may be met by a different offer.
        assertTrue(matches(model, offers));
        // Single-trade scope: one offer has to meet both.
        model.rootGroup().setSingleOfferScope(true);
        assertFalse(matches(model, offers));
        // A book priced 8 meets both conditions by itself, so the single-offer scope is satisfied.
        assertTrue(matches(model, List.of(cheapPaper, item(2, 1, "minecraft:enchanted_book", 8))));
        model.rootGroup().setSingleOfferScope(false);

        // Under AND the book alone fails on its price of 30; switching to OR lets its item
        // condition carry the match.
        assertFalse(matches(model, List.of(dearBook)));
        model.setRootOperator(ConditionOperator.OR);
        assertTrue(matches(model, List.of(dearBook)));

        // NOT inside a condition: some trade must sell something other than paper.
        ConditionEditorModel notPaper = emptyModel();
        ConditionFilterState paper = filter(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:paper");
        // Negation applies to the filter, so the condition means "sells something other than
        // paper".
        paper.setNegated(true);
        notPaper.addCondition().addFilter(paper);
        assertTrue(matches(notPaper, offers));
        assertFalse(matches(notPaper, List.of(cheapPaper)));

        // With nothing active the editor sends the match-any tree: any offer, but not none.
        ConditionEditorModel any = emptyModel();
        assertTrue(matches(any, List.of(cheapPaper)));
        // The match-any tree needs at least one offer, so an empty list does not match.
        assertFalse(matches(any, List.of()));
    }

    @Test
    void scoresGateMustBeMetFieldsAndKeepTotalsIndependentOfOffers() {
        ConditionEditorModel model = emptyModel();
        ConditionEntryState condition = model.addCondition();
        condition.addFilter(filter(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:enchanted_book"));
        ConditionFilterState price = filter(ConditionField.BASE_PRICE, ConditionComparison.LESS_THAN_OR_EQUAL, "10");
        price.setMustBeMet(true);
        condition.addFilter(price);
        // The tree is two conditions: an enchanted book with a must-be-met price of 10 or less,
        // and tier 2 or more.
        model.addCondition().addFilter(filter(ConditionField.TIER, ConditionComparison.GREATER_THAN_OR_EQUAL, "2"));
        ConditionNode tree = evaluator.compile(model.toPayload());

        ConditionEvaluator.OfferCollectionScore baseline = evaluator.scoreOfferCollection(List.of(), tree);
        // Totals come from the tree alone, since an empty offer list still reports 3 points, 3
        // fields and 2 conditions.
        assertEquals(new ConditionEvaluator.OfferCollectionScore(0.0D, 3.0D, 0, 3, 0, 2), baseline);

        // The book meets its item but misses the must-be-met price, so its condition scores nothing
        // while the matched field is still counted; the tier condition is a plain miss.
        ConditionEvaluator.OfferCollectionScore score = evaluator.scoreOfferCollection(
                List.of(book(0, 1, OfferVisibility.VISIBLE, "minecraft:mending", 1, 20)), tree);
        assertEquals(0.0D, score.matchedScore());
        assertEquals(1, score.matchedFieldCount());
        assertEquals(3, score.totalFieldCount());

        ConditionEvaluator.OfferCollectionScore full = evaluator.scoreOfferCollection(
                List.of(book(0, 1, OfferVisibility.VISIBLE, "minecraft:mending", 1, 7), item(3, 2, "minecraft:paper", 4)), tree);
        assertEquals(new ConditionEvaluator.OfferCollectionScore(3.0D, 3.0D, 3, 3, 2, 2), full);

        // The match-any tree is one condition of two fields worth one point.
        ConditionNode any = evaluator.compile(emptyModel().toPayload());
        assertEquals(new ConditionEvaluator.OfferCollectionScore(0.0D, 1.0D, 0, 2, 0, 1), evaluator.scoreOfferCollection(List.of(), any));
    }

    @Test
    void effectAndNbtFieldsReadTheSellItemTag() {
        // The stew's sell-item snapshot carries its tag text, which the effect and NBT-path fields
        // read from.
        OfferSnapshot stew = new OfferSnapshot(
                new OfferMeta(OfferVisibility.VISIBLE, 0, 1, 0),
                new ItemStackSnapshot("minecraft:suspicious_stew", 1, false,
                        "{id:\"minecraft:suspicious_stew\",count:1,tag:{Effects:[{EffectId:1,EffectDuration:160}]}}"),
                new ItemStackSnapshot("minecraft:emerald", 1, false),
                new ItemStackSnapshot("minecraft:air", 0, true),
                List.of(), 1, false, 1);

        ConditionEditorModel effect = emptyModel();
        ConditionFilterState speed = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_EFFECT);
        // Effect id "1" is compared with the `EffectId:1` entry in the stew's tag.
        speed.setEffectIdValue("1");
        effect.addCondition().addFilter(speed);
        assertTrue(matches(effect, List.of(stew)));

        ConditionEditorModel nbt = emptyModel();
        ConditionFilterState duration = ConditionFilterState.enabledDefaults(ConditionField.SELL_ITEM_NBT_PATH);
        duration.setComparison(ConditionComparison.GREATER_THAN);
        duration.setNbtPathValue("Effects[0].EffectDuration");
        // The path reads the first effect's duration of 160, which is greater than 100 but not
        // greater than 200.
        duration.setNbtExpectedValue("100");
        nbt.addCondition().addFilter(duration);
        assertTrue(matches(nbt, List.of(stew)));
        duration.setNbtExpectedValue("200");
        assertFalse(matches(nbt, List.of(stew)));
    }

    @Test
    void compileNormalizesIntoAStableKeyAndRejectsWhatItCannotEvaluate() {
        // " Emerald " is trimmed and namespaced when compiled, so it serializes exactly like
        // "minecraft:emerald".
        ConditionNode typed = evaluator.compile(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.SELL_ITEM, ConditionComparison.EQUALS, false, false, List.of(" Emerald "))));
        ConditionNode canonical = evaluator.compile(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.SELL_ITEM, ConditionComparison.EQUALS, false, false, List.of("minecraft:emerald"))));
        assertEquals(ConditionTreeCodec.serialize(canonical), ConditionTreeCodec.serialize(typed));
        // A serialize-then-deserialize round trip gives back a tree equal to the original.
        assertEquals(canonical, ConditionTreeCodec.deserialize(ConditionTreeCodec.serialize(canonical)));

        // Compile throws IllegalArgumentException for a payload with an unknown format version,
        // text that is not base64, valid data with extra characters appended, a non-numeric tier,
        // CONTAINS on visibility, a non-numeric path index, or an enchantment level of 0.
        assertRejected(new ConditionTreePayload("villager_ordinance:condition_tree_v0", ConditionTreeCodec.serialize(canonical)));
        assertRejected(new ConditionTreePayload(ConditionTreeCodec.FORMAT_VERSION, "not base64!"));
        assertRejected(new ConditionTreePayload(ConditionTreeCodec.FORMAT_VERSION, ConditionTreeCodec.serialize(canonical) + "AAAA"));
        assertRejected(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.TIER, ConditionComparison.EQUALS, false, false, List.of("two"))));
        assertRejected(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.VISIBILITY, ConditionComparison.CONTAINS, false, false, List.of("VISIBLE"))));
        assertRejected(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.SELL_ITEM_NBT_PATH, ConditionComparison.EQUALS, false, false, List.of("Effects[x]", "1"))));
        assertRejected(ConditionTreeCodec.toPayload(new ConditionMatcher(
                ConditionField.SELL_ITEM_ENCHANTMENT, ConditionComparison.CONTAINS, false, false, List.of("minecraft:sharpness@0"))));
    }

    @Test
    void previewDepthFollowsTierBoundsAndVisibleOnlyTrees() {
        // The assertions show the planned tier never falls below the second argument and never
        // rises above the third.
        ConditionPreviewDepthPlanner planner = new ConditionPreviewDepthPlanner();
        ConditionMatcher tierAtMostThree = new ConditionMatcher(ConditionField.TIER, ConditionComparison.LESS_THAN_OR_EQUAL, false, false, List.of("3"));
        ConditionMatcher book = new ConditionMatcher(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, false, false, List.of("minecraft:enchanted_book"));

        // Under AND with single-offer scope the book must also be at tier 3 or less, so previews
        // stop at 3; under OR the book may be at any tier, so the plan goes up to 5.
        assertEquals(3, planner.requiredMaxPreviewTier(new ConditionGroup(ConditionOperator.AND, false, List.of(book, tierAtMostThree)), 1, 5));
        assertEquals(5, planner.requiredMaxPreviewTier(new ConditionGroup(ConditionOperator.OR, false, List.of(book, tierAtMostThree)), 1, 5));
        // Across a trade set the book may come from any tier.
        assertEquals(5, planner.requiredMaxPreviewTier(new ConditionGroup(ConditionOperator.AND, false, false, List.of(book, tierAtMostThree)), 1, 5));
        // A visible-only tree needs no locked previews, so the plan stays at the lower bound;
        // adding locked-only through OR needs the full depth of 5.
        assertEquals(2, planner.requiredMaxPreviewTier(ConditionMatcher.visibleOnly(), 2, 5));
        // The tier bound of 3 is below the lower bound of 4, so the result is 4.
        assertEquals(4, planner.requiredMaxPreviewTier(tierAtMostThree, 4, 5));
        assertEquals(5, planner.requiredMaxPreviewTier(ConditionGroup.or(List.of(ConditionMatcher.visibleOnly(), ConditionMatcher.lockedOnly())), 1, 5));
    }

    private boolean matches(ConditionEditorModel model, List<OfferSnapshot> offers) {
        // The model is compiled again on each call, so changes made to it between calls, such as a
        // scope switch, take effect.
        return evaluator.matchOfferCollection(offers, evaluator.compile(model.toPayload())).isPresent();
    }

    private void assertRejected(ConditionTreePayload payload) {
        assertThrows(IllegalArgumentException.class, () -> evaluator.compile(payload));
    }

    private static ConditionEditorModel emptyModel() {
        // Clearing the default model leaves no active conditions, which compiles to the match-any
        // tree.
        ConditionEditorModel model = ConditionEditorModel.defaults();
        model.clearAll();
        return model;
    }

    private static ConditionFilterState filter(ConditionField field, ConditionComparison comparison, String value) {
        ConditionFilterState filter = ConditionFilterState.enabledDefaults(field);
        filter.setComparison(comparison);
        filter.setValue(value);
        return filter;
    }

    private static OfferSnapshot book(int row, int tier, OfferVisibility visibility, String enchantmentId, int level, int price) {
        // The base price and the emerald count are both `price`, with one plain book as the second
        // cost.
        return new OfferSnapshot(
                new OfferMeta(visibility, row, tier, row % 2),
                new ItemStackSnapshot("minecraft:enchanted_book", 1, false),
                new ItemStackSnapshot("minecraft:emerald", price, false),
                new ItemStackSnapshot("minecraft:book", 1, false),
                List.of(new EnchantmentSnapshot(enchantmentId, level)),
                price,
                false,
                1
        );
    }

    private static OfferSnapshot item(int row, int tier, String itemId, int price) {
        // Same layout as `book`, but with no enchantments and no second cost.
        return new OfferSnapshot(
                new OfferMeta(OfferVisibility.VISIBLE, row, tier, row % 2),
                new ItemStackSnapshot(itemId, 1, false),
                new ItemStackSnapshot("minecraft:emerald", price, false),
                new ItemStackSnapshot("minecraft:air", 0, true),
                List.of(),
                price,
                false,
                1
        );
    }
}
