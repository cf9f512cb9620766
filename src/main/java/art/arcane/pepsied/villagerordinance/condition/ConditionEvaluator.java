/*
 * Checks and normalizes a decoded condition tree, then walks it in two parallel ways: match
 * decides whether the tree holds and which offers made it hold, and score measures how close it
 * came. Both walks use the same rule for when a node is tried offer by offer, so they agree on
 * scope. The test code expects arguments in the form compile produces, and it parses numbers and
 * compares ids without further checks. totals derives fixed maxima from the tree shape alone,
 * while Score carries the earned points and counts up the recursion. The evaluator keeps no state
 * between calls.
 */
package art.arcane.pepsied.villagerordinance.condition;

import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshotNbt;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Compiles condition payloads and tests compiled trees against a villager's offers.
 *
 * <p>A matcher tests one offer. A group with single-offer scope, or below one, must hold for one
 * offer; any other group combines its children over the whole offer list, each child met by any
 * offer. A group whose children are all matchers is one condition (an editor condition becomes
 * one); every matcher is one field.
 *
 * <p>Scores for the nearest match: a met field is worth 1. Inside a condition a missed field can
 * earn part of a point (an enchantment below the wanted level, a number on the wrong side of a
 * bound), but a condition scores nothing when it met no field or missed a must-be-met one. AND adds
 * its children up; OR keeps its best child, scaled to the largest child total. The totals depend on
 * the tree only, and a tree that holds scores its full total.
 */
public final class ConditionEvaluator {
    /**
     * NBT path whose value canonicalization is reused to normalize SELL_ITEM_EFFECT arguments.
     */
    private static final String EFFECT_ID_PATH = "Effects[0].EffectId";

    public ConditionEvaluator() {
    }

    /**
     * Decodes the payload and checks and normalizes every matcher: ids are lower-cased and given
     * the minecraft namespace when they have none, numbers are reformatted, effect numbers become
     * ids. Throws IllegalArgumentException on anything that cannot be evaluated.
     */
    public ConditionNode compile(ConditionTreePayload payload) {
        // The codec builds the raw tree, and normalize then rebuilds it bottom-up so every matcher
        // argument is in the one form the test methods compare against; any invalid matcher stops
        // the whole compile.
        return normalize(ConditionTreeCodec.fromPayload(payload));
    }

    public OfferCollectionScore scoreOfferCollection(List<OfferSnapshot> offers, ConditionNode tree) {
        Objects.requireNonNull(offers, "offers");
        Objects.requireNonNull(tree, "tree");
        // Starts outside single-offer scope, so a root group combines its children across all
        // offers, while a root matcher is scored on its best single offer.
        Score score = score(tree, offers, false);
        // A lone matcher at the root is not inside a condition, so it keeps only full credit, like
        // matchers in mixed groups: a near miss here scores 0 out of 1.
        if (tree instanceof ConditionMatcher) {
            score = score.withoutPartialCredit();
        }
        return new OfferCollectionScore(
                score.matched(),
                score.total(),
                score.matchedFields(),
                score.totalFields(),
                score.matchedConditions(),
                score.totalConditions()
        );
    }

    /**
     * Present exactly when the tree holds for the offers. The match lists the offers that met it,
     * visible offers tried before locked previews; a tree that holds only through a negated group
     * can have none.
     */
    public Optional<OfferCollectionMatch> matchOfferCollection(List<OfferSnapshot> offers, ConditionNode tree) {
        Objects.requireNonNull(offers, "offers");
        Objects.requireNonNull(tree, "tree");
        // Stable reorder: visible offers keep their relative order, followed by locked ones in
        // theirs. The per-offer search in match returns the first offer that qualifies, so this
        // order is what lets a visible offer win over a locked preview.
        List<OfferSnapshot> orderedOffers = new ArrayList<>(offers.size());
        offers.stream().filter(offer -> !offer.isLocked()).forEach(orderedOffers::add);
        offers.stream().filter(OfferSnapshot::isLocked).forEach(orderedOffers::add);
        // The set becomes an immutable list in the set's order; a negated group that holds yields
        // an empty list.
        return match(tree, orderedOffers, false)
                .map(matchedOffers -> new OfferCollectionMatch(List.copyOf(matchedOffers)));
    }

    public record OfferCollectionScore(
            double matchedScore,
            double totalScore,
            int matchedFieldCount,
            int totalFieldCount,
            int matchedConditionCount,
            int totalConditionCount
    ) {
    }

    public record OfferCollectionMatch(List<OfferSnapshot> matchedOffers) {
        public OfferCollectionMatch {
            // Copies into an immutable list; a null list fails here at once.
            matchedOffers = List.copyOf(Objects.requireNonNull(matchedOffers, "matchedOffers"));
        }
    }

    // ---- compile ----

    private static ConditionNode normalize(ConditionNode node) {
        // Groups keep their operator, negation and scope, and only their children are replaced,
        // recursively. Any node that is not a group is handled as a matcher.
        if (node instanceof ConditionGroup group) {
            List<ConditionNode> children = new ArrayList<>(group.children().size());
            for (ConditionNode child : group.children()) {
                children.add(normalize(child));
            }
            return new ConditionGroup(group.operator(), group.negated(), group.singleOfferScope(), children);
        }
        return normalizeMatcher((ConditionMatcher) node);
    }

    private static ConditionMatcher normalizeMatcher(ConditionMatcher matcher) {
        ConditionField field = matcher.field();
        ConditionComparison comparison = matcher.comparison();
        // The field's own set of allowed comparisons is the first gate, so the later switches can
        // assume a fitting field and comparison pair.
        if (!field.comparisons().contains(comparison)) {
            throw new IllegalArgumentException("Comparison " + comparison + " does not apply to field " + field);
        }
        List<String> arguments = matcher.arguments();
        // Argument count: none for IS_EMPTY and IS_NOT_EMPTY, two (path, then value) for
        // SELL_ITEM_NBT_PATH, and one for everything else.
        int expectedCount = !requiresArgument(comparison) ? 0 : field == ConditionField.SELL_ITEM_NBT_PATH ? 2 : 1;
        if (arguments.size() != expectedCount) {
            throw new IllegalArgumentException(field + " " + comparison + " takes " + expectedCount + " argument(s), got " + arguments.size());
        }
        List<String> normalized = expectedCount == 0 ? List.of() : switch (field) {
            // CONTAINS keeps a lower-cased fragment with no namespace added, because testItem
            // searches the lower-cased item id for it: "Emer" stays "emer". Other comparisons want
            // a full id, so "Emerald" becomes "minecraft:emerald".
            case SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> List.of(comparison == ConditionComparison.CONTAINS
                    ? requireText(arguments.get(0), field).toLowerCase(Locale.ROOT)
                    : normalizeId(arguments.get(0), field));
            // Parses and then reformats, so " Sharpness @ 3" is stored as "minecraft:sharpness@3";
            // an ordering comparison without a level fails here.
            case SELL_ITEM_ENCHANTMENT -> List.of(EnchantmentArgument.parse(arguments.get(0), comparison).format());
            // The argument is first canonicalized as the value at the effect id path, then given a
            // namespace like any other id.
            case SELL_ITEM_EFFECT -> List.of(normalizeId(ItemStackSnapshotNbt.canonicalizeExpectedValue(EFFECT_ID_PATH, arguments.get(0)), field));
            case SELL_ITEM_NBT_PATH -> normalizeNbtArguments(arguments.get(0), arguments.get(1), comparison);
            // Round-trips through int parsing, so " 07 " becomes "7"; testNumber and
            // orderingCredit later parse it again with no guard.
            case TRADE_ROW, TIER, BASE_PRICE -> List.of(Integer.toString(parseInteger(arguments.get(0), field)));
            // Input is case-insensitive and is stored as the enum constant name, which testText
            // compares against exactly.
            case VISIBILITY -> List.of(parseVisibility(arguments.get(0)).name());
        };
        return new ConditionMatcher(field, comparison, matcher.negated(), matcher.mustBeMet(), normalized);
    }

    private static List<String> normalizeNbtArguments(String path, String expected, ConditionComparison comparison) {
        // The trimmed path is what gets stored and later looked up in the item tag.
        String trimmedPath = path.trim();
        ItemStackSnapshotNbt.validatePath(trimmedPath);
        String canonicalExpected = ItemStackSnapshotNbt.canonicalizeExpectedValue(trimmedPath, expected);
        // For ordering comparisons this checks that the value is a whole number. The parsed number
        // is thrown away, but testNbt calls Integer.parseInt on it unguarded and depends on this
        // check.
        if (isOrdering(comparison)) {
            parseInteger(canonicalExpected, ConditionField.SELL_ITEM_NBT_PATH);
        }
        return List.of(trimmedPath, canonicalExpected);
    }

    private static String requireText(String value, ConditionField field) {
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " needs a value");
        }
        return trimmed;
    }

    /**
     * "Emerald" becomes "minecraft:emerald"; an id that names its namespace keeps it.
     */
    private static String normalizeId(String value, ConditionField field) {
        String id = requireText(value, field).toLowerCase(Locale.ROOT);
        // Any colon counts as a namespace, so "Mod:Item" is only lower-cased.
        return id.indexOf(':') >= 0 ? id : "minecraft:" + id;
    }

    private static int parseInteger(String value, ConditionField field) {
        try {
            // Surrounding spaces and a sign are accepted, so " -3" parses, while "3.5" or an empty
            // value is rejected.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException(field + " needs a whole number, got '" + value + "'", exception);
        }
    }

    private static OfferVisibility parseVisibility(String value) {
        try {
            // valueOf's own exception is wrapped so that the message names the bad input.
            return OfferVisibility.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("Visibility must be VISIBLE or LOCKED, got '" + value + "'", exception);
        }
    }

    private static boolean requiresArgument(ConditionComparison comparison) {
        return comparison != ConditionComparison.IS_EMPTY && comparison != ConditionComparison.IS_NOT_EMPTY;
    }

    private static boolean isOrdering(ConditionComparison comparison) {
        return comparison == ConditionComparison.GREATER_THAN
                || comparison == ConditionComparison.GREATER_THAN_OR_EQUAL
                || comparison == ConditionComparison.LESS_THAN
                || comparison == ConditionComparison.LESS_THAN_OR_EQUAL;
    }

    // ---- matching ----

    /**
     * Returns the offers that met the node, or empty when it does not hold. The offers are already
     * ordered visible first, so the first offer found is a visible one when one qualifies.
     */
    private static Optional<Set<OfferSnapshot>> match(ConditionNode node, List<OfferSnapshot> offers, boolean singleOfferScope) {
        // A node is per-offer when an ancestor was, when it is a matcher, or when its group asks
        // for it.
        boolean perOffer = singleOfferScope || node instanceof ConditionMatcher
                || ((ConditionGroup) node).singleOfferScope();
        // With several offers or none, a per-offer node is tried on each offer alone, in list
        // order, and the first offer for which it holds wins; an empty list gives no match. Once
        // down to one offer, the node is evaluated directly.
        if (perOffer && offers.size() != 1) {
            for (OfferSnapshot offer : offers) {
                Optional<Set<OfferSnapshot>> matched = match(node, List.of(offer), true);
                if (matched.isPresent()) {
                    return matched;
                }
            }
            return Optional.empty();
        }
        if (node instanceof ConditionMatcher matcher) {
            // Reached only with exactly one offer, since a matcher is always per-offer.
            return test(matcher, offers.get(0)) ? Optional.of(Set.of(offers.get(0))) : Optional.empty();
        }
        ConditionGroup group = (ConditionGroup) node;
        // perOffer is passed down so a scoped group keeps all its children on the same single
        // offer.
        Optional<Set<OfferSnapshot>> result = matchChildren(group, offers, perOffer);
        if (group.negated()) {
            // A negated group that holds contributes no offers. Under per-offer scope the negation
            // applies per offer, so with several offers it holds as soon as any one offer fails
            // the children.
            return result.isPresent() ? Optional.empty() : Optional.of(Set.of());
        }
        return result;
    }

    private static Optional<Set<OfferSnapshot>> matchChildren(ConditionGroup group, List<OfferSnapshot> offers, boolean singleOfferScope) {
        if (group.operator() == ConditionOperator.OR) {
            // A child met by visible offers alone wins over an earlier one that needs a locked
            // preview.
            Optional<Set<OfferSnapshot>> firstMatch = Optional.empty();
            for (ConditionNode child : group.children()) {
                Optional<Set<OfferSnapshot>> matched = match(child, offers, singleOfferScope);
                // A negated child that holds brings an empty set, which counts as visible-only and
                // is returned immediately.
                if (matched.isPresent() && matched.get().stream().noneMatch(OfferSnapshot::isLocked)) {
                    return matched;
                }
                // Keeps the first present result, since empty results stored earlier get replaced.
                // An OR with no children returns empty.
                if (firstMatch.isEmpty()) {
                    firstMatch = matched;
                }
            }
            return firstMatch;
        }
        // AND collects every child's offers in order, without duplicates. One failed child fails
        // the group, and a group with no children holds with no offers.
        Set<OfferSnapshot> matchedOffers = new LinkedHashSet<>();
        for (ConditionNode child : group.children()) {
            Optional<Set<OfferSnapshot>> matched = match(child, offers, singleOfferScope);
            if (matched.isEmpty()) {
                return Optional.empty();
            }
            matchedOffers.addAll(matched.get());
        }
        return Optional.of(matchedOffers);
    }

    private static boolean test(ConditionMatcher matcher, OfferSnapshot offer) {
        // Comparing the two booleans with != flips the raw result for negated matchers.
        return testUnnegated(matcher, offer) != matcher.negated();
    }

    private static boolean testUnnegated(ConditionMatcher matcher, OfferSnapshot offer) {
        ConditionComparison comparison = matcher.comparison();
        List<String> arguments = matcher.arguments();
        return switch (matcher.field()) {
            case SELL_ITEM -> testItem(offer.sellItem(), comparison, arguments);
            case FIRST_BUY_ITEM -> testItem(offer.firstBuyItem(), comparison, arguments);
            case SECOND_BUY_ITEM -> testItem(offer.secondBuyItem(), comparison, arguments);
            case SELL_ITEM_ENCHANTMENT -> testEnchantments(offer.sellItemEnchantments(), comparison, arguments);
            case SELL_ITEM_EFFECT -> testEffects(ItemStackSnapshotNbt.effectIds(offer.sellItem()), comparison, arguments);
            case SELL_ITEM_NBT_PATH -> testNbt(offer.sellItem(), comparison, arguments);
            case TRADE_ROW -> testNumber(offer.meta().userFacingTradeRow(), comparison, arguments);
            case TIER -> testNumber(offer.meta().tier(), comparison, arguments);
            case BASE_PRICE -> testNumber(offer.basePrice(), comparison, arguments);
            case VISIBILITY -> testText(offer.meta().visibility().name(), comparison, arguments);
        };
    }

    private static boolean testItem(ItemStackSnapshot item, ConditionComparison comparison, List<String> arguments) {
        return switch (comparison) {
            case IS_EMPTY -> item.empty();
            case IS_NOT_EMPTY -> !item.empty();
            // The fragment was lower-cased at compile time, so CONTAINS ignores case, while EQUALS
            // and NOT_EQUALS compare the stored id exactly.
            case CONTAINS -> !item.empty() && item.itemId().toLowerCase(Locale.ROOT).contains(arguments.get(0));
            // An empty slot never equals an id, so NOT_EQUALS holds for it.
            case NOT_EQUALS -> item.empty() || !item.itemId().equals(arguments.get(0));
            // EQUALS, and any other comparison the field allows, ends up here.
            default -> !item.empty() && item.itemId().equals(arguments.get(0));
        };
    }

    private static boolean testEnchantments(List<EnchantmentSnapshot> enchantments, ConditionComparison comparison, List<String> arguments) {
        if (comparison == ConditionComparison.IS_EMPTY) {
            return enchantments.isEmpty();
        }
        if (comparison == ConditionComparison.IS_NOT_EMPTY) {
            return !enchantments.isEmpty();
        }
        // Parsed again from the compiled form on every test.
        EnchantmentArgument wanted = EnchantmentArgument.parse(arguments.get(0), comparison);
        // NOT_EQUALS holds when no enchantment has the id at exactly the given level, or has the
        // id at all when no level was given.
        if (comparison == ConditionComparison.NOT_EQUALS) {
            return enchantments.stream().noneMatch(enchantment -> wanted.matches(enchantment, ConditionComparison.EQUALS));
        }
        // CONTAINS uses the at-least reading in compareNumbers: "minecraft:sharpness@3" matches
        // sharpness 3 or 4, while EQUALS matches only sharpness 3.
        return enchantments.stream().anyMatch(enchantment -> wanted.matches(enchantment, comparison));
    }

    private static boolean testEffects(List<String> effectIds, ConditionComparison comparison, List<String> arguments) {
        return switch (comparison) {
            case IS_EMPTY -> effectIds.isEmpty();
            case IS_NOT_EMPTY -> !effectIds.isEmpty();
            // Effect ids are compared whole; NOT_EQUALS also holds when the item has no effects.
            case NOT_EQUALS -> !effectIds.contains(arguments.get(0));
            default -> effectIds.contains(arguments.get(0));
        };
    }

    /**
     * Without arguments the test is whether the sell item has any tag data; with them, the value at
     * the path is compared, as a whole number for the ordering comparisons.
     */
    private static boolean testNbt(ItemStackSnapshot item, ConditionComparison comparison, List<String> arguments) {
        if (!requiresArgument(comparison)) {
            boolean empty = ItemStackSnapshotNbt.flattenItemTagLeafValues(item, null).isEmpty();
            return comparison == ConditionComparison.IS_EMPTY ? empty : !empty;
        }
        // A missing path makes EQUALS, CONTAINS and the ordering tests false, and NOT_EQUALS true.
        Optional<String> value = ItemStackSnapshotNbt.itemTagValueAtPath(item, arguments.get(0));
        String expected = arguments.get(1);
        return switch (comparison) {
            case EQUALS -> value.filter(expected::equals).isPresent();
            case NOT_EQUALS -> value.filter(expected::equals).isEmpty();
            case CONTAINS -> value.filter(text -> text.contains(expected)).isPresent();
            // A tag value that is not a whole number fails every ordering test; the expected side
            // was already checked at compile time.
            default -> value.flatMap(ConditionEvaluator::tryParseInteger)
                    .filter(number -> compareNumbers(number, comparison, Integer.parseInt(expected)))
                    .isPresent();
        };
    }

    private static boolean testNumber(int value, ConditionComparison comparison, List<String> arguments) {
        return compareNumbers(value, comparison, Integer.parseInt(arguments.get(0)));
    }

    private static boolean testText(String value, ConditionComparison comparison, List<String> arguments) {
        boolean equal = value.equals(arguments.get(0));
        return comparison == ConditionComparison.NOT_EQUALS ? !equal : equal;
    }

    private static boolean compareNumbers(int value, ConditionComparison comparison, int target) {
        return switch (comparison) {
            case NOT_EQUALS -> value != target;
            case GREATER_THAN -> value > target;
            // CONTAINS on numbers means at least, which is how enchantment levels match for
            // CONTAINS.
            case GREATER_THAN_OR_EQUAL, CONTAINS -> value >= target;
            case LESS_THAN -> value < target;
            case LESS_THAN_OR_EQUAL -> value <= target;
            // EQUALS, and anything not listed above, tests for equality.
            default -> value == target;
        };
    }

    private static Optional<Integer> tryParseInteger(String text) {
        try {
            return Optional.of(Integer.parseInt(text.trim()));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    // ---- scoring ----

    private static Score score(ConditionNode node, List<OfferSnapshot> offers, boolean singleOfferScope) {
        // Uses the same scope rule as match, so both walks agree on which nodes are tried per
        // offer.
        boolean perOffer = singleOfferScope || node instanceof ConditionMatcher
                || ((ConditionGroup) node).singleOfferScope();
        if (perOffer && offers.size() != 1) {
            // Starts from zero with the node's full totals, so an empty offer list gives an unmet
            // score. betterThan is strict, so on a tie the offer earlier in the list is kept.
            Score best = Score.unmet(totals(node));
            for (OfferSnapshot offer : offers) {
                Score candidate = score(node, List.of(offer), true);
                if (candidate.betterThan(best)) {
                    best = candidate;
                }
            }
            return best;
        }
        if (node instanceof ConditionMatcher matcher) {
            return scoreMatcher(matcher, offers.get(0));
        }
        ConditionGroup group = (ConditionGroup) node;
        Score combined = scoreChildren(group, offers, perOffer);
        if (group.negated()) {
            // Negation is all or nothing: partial credit inside a negated group is dropped, and a
            // group whose children fail scores its full total.
            return combined.satisfied() ? Score.unmet(combined.totals()) : Score.full(combined.totals());
        }
        return combined;
    }

    private static Score scoreChildren(ConditionGroup group, List<OfferSnapshot> offers, boolean singleOfferScope) {
        // A group of matchers only, or one with no children, is a condition; partial credit and
        // must-be-met apply only there.
        boolean condition = isCondition(group);
        List<Score> scores = new ArrayList<>(group.children().size());
        boolean mustBeMetMissed = false;
        for (ConditionNode child : group.children()) {
            Score childScore = score(child, offers, singleOfferScope);
            if (child instanceof ConditionMatcher matcher) {
                // Any must-be-met matcher child that is not satisfied marks the group; this
                // matters only when the group is a condition.
                mustBeMetMissed |= matcher.mustBeMet() && !childScore.satisfied();
                if (!condition) {
                    // Matchers in a group that mixes matchers and subgroups keep only full credit.
                    childScore = childScore.withoutPartialCredit();
                }
            }
            scores.add(childScore);
        }

        Totals totals = totals(group);
        Score combined;
        if (group.operator() == ConditionOperator.OR) {
            // OR picks the child with the best share of its own total, not the best raw score,
            // because children can have different totals.
            Score best = scores.get(0);
            for (Score candidate : scores) {
                if (candidate.ratioBetterThan(best)) {
                    best = candidate;
                }
            }
            // The winning share is scaled to the OR's total, which is the largest child total.
            // Example: children with totals 3 and 1 earn 2 and 0.5, so the first wins and scores
            // 2/3 × 3 = 2. If either child held, the OR would score the full 3.
            double matched = best.satisfied() ? totals.score() : best.ratio() * totals.score();
            combined = new Score(matched, totals, best.matchedFields(), best.matchedConditions(), best.satisfied());
        } else {
            double matched = 0.0D;
            int matchedFields = 0;
            int matchedConditions = 0;
            boolean satisfied = true;
            for (Score childScore : scores) {
                matched += childScore.matched();
                matchedFields += childScore.matchedFields();
                matchedConditions += childScore.matchedConditions();
                satisfied &= childScore.satisfied();
            }
            // AND sums the child scores and counts, and takes the full total when every child
            // held.
            combined = new Score(satisfied ? totals.score() : matched, totals, matchedFields, matchedConditions, satisfied);
        }

        if (!condition) {
            return combined;
        }
        // The score drops to zero when a must-be-met field missed or no field was fully met, so
        // partial credit alone never scores. Example: three fields, two met and one wanting
        // sharpness@5 against sharpness 3, give 1 + 1 + 0.6 = 2.6 of 3. The satisfied flag and
        // field count stay as combined, and the condition count becomes 1 or 0.
        double matched = mustBeMetMissed || combined.matchedFields() == 0 ? 0.0D : combined.matched();
        return new Score(matched, totals, combined.matchedFields(), combined.satisfied() ? 1 : 0, combined.satisfied());
    }

    private static Score scoreMatcher(ConditionMatcher matcher, OfferSnapshot offer) {
        // On its own a matcher counts as one field and one condition; totals counts a condition
        // group's matchers together as one condition.
        Totals totals = new Totals(1.0D, 1, 1);
        if (test(matcher, offer)) {
            return Score.full(totals);
        }
        // A negated matcher that failed earns nothing, since it has no distance to measure.
        double credit = matcher.negated() ? 0.0D : partialCredit(matcher, offer);
        return new Score(credit, totals, 0, 0, false);
    }

    /**
     * Part of a point for a near miss, always below 1: the level reached over the level wanted,
     * or the smaller of value and bound over the larger.
     */
    private static double partialCredit(ConditionMatcher matcher, OfferSnapshot offer) {
        ConditionComparison comparison = matcher.comparison();
        return switch (matcher.field()) {
            case SELL_ITEM_ENCHANTMENT -> {
                // Only CONTAINS, GREATER_THAN_OR_EQUAL and GREATER_THAN can be nearly met by a
                // lower level. Other comparisons, and an argument without a level, earn nothing.
                if (comparison != ConditionComparison.CONTAINS
                        && comparison != ConditionComparison.GREATER_THAN_OR_EQUAL
                        && comparison != ConditionComparison.GREATER_THAN) {
                    yield 0.0D;
                }
                EnchantmentArgument wanted = EnchantmentArgument.parse(matcher.arguments().get(0), comparison);
                if (wanted.level() == null) {
                    yield 0.0D;
                }
                // GREATER_THAN needs one level more, so "greater than 4" aims at 5.
                int wantedLevel = comparison == ConditionComparison.GREATER_THAN ? wanted.level() + 1 : wanted.level();
                // Takes the best closeness over enchantments with the wanted id, or 0 when none
                // has it. Example: wanted 5 and offered 3 gives 3/5 = 0.6.
                yield offer.sellItemEnchantments().stream()
                        .filter(enchantment -> enchantment.enchantmentId().equals(wanted.id()))
                        .mapToDouble(enchantment -> closeness(enchantment.level(), wantedLevel))
                        .max()
                        .orElse(0.0D);
            }
            case TRADE_ROW -> orderingCredit(offer.meta().userFacingTradeRow(), comparison, matcher.arguments());
            case TIER -> orderingCredit(offer.meta().tier(), comparison, matcher.arguments());
            case BASE_PRICE -> orderingCredit(offer.basePrice(), comparison, matcher.arguments());
            default -> 0.0D;
        };
    }

    private static double orderingCredit(int value, ConditionComparison comparison, List<String> arguments) {
        int target = Integer.parseInt(arguments.get(0));
        return switch (comparison) {
            // Strict bounds become inclusive targets first. Examples: GREATER_THAN_OR_EQUAL 10
            // against 3 gives 0.3; LESS_THAN_OR_EQUAL 8 against 12 gives 8/12 ≈ 0.67; LESS_THAN 5
            // aims at 4, so 6 gives 4/6 ≈ 0.67.
            case GREATER_THAN -> closeness(value, target + 1);
            case GREATER_THAN_OR_EQUAL -> closeness(value, target);
            case LESS_THAN -> closeness(value, target - 1);
            case LESS_THAN_OR_EQUAL -> closeness(value, target);
            default -> 0.0D;
        };
    }

    private static double closeness(int value, int target) {
        // Zero or negative values and targets earn nothing, which also rules out dividing by zero.
        // An equal value earns 0 because, for these comparisons, it would already have met the
        // test.
        if (value <= 0 || target <= 0 || value == target) {
            return 0.0D;
        }
        return (double) Math.min(value, target) / Math.max(value, target);
    }

    private static boolean isCondition(ConditionGroup group) {
        // allMatch is true for no children, so an empty group counts as a condition.
        return group.children().stream().allMatch(ConditionMatcher.class::isInstance);
    }

    private static Totals totals(ConditionNode node) {
        if (node instanceof ConditionMatcher) {
            return new Totals(1.0D, 1, 1);
        }
        ConditionGroup group = (ConditionGroup) node;
        double score = 0.0D;
        int fields = 0;
        int conditions = 0;
        for (ConditionNode child : group.children()) {
            Totals childTotals = totals(child);
            // An OR's total is its largest child total and an AND's is the sum; fields add up
            // under both operators.
            score = group.operator() == ConditionOperator.OR ? Math.max(score, childTotals.score()) : score + childTotals.score();
            fields += childTotals.fields();
            conditions += childTotals.conditions();
        }
        // A condition counts once however many matchers it has. Example: an AND of a three-matcher
        // condition and an OR of a two-matcher condition and a lone matcher totals score 3 +
        // max(2, 1) = 5, fields 6, and conditions 1 + 1 + 1 = 3.
        return new Totals(score, fields, isCondition(group) ? 1 : conditions);
    }

    /**
     * Fixed maxima of a subtree, independent of the offers.
     */
    private record Totals(double score, int fields, int conditions) {
    }

    /**
     * A subtree's result: points earned against its totals, fields and conditions fully met, and
     * whether it held.
     */
    private record Score(double matched, Totals totals, int matchedFields, int matchedConditions, boolean satisfied) {
        static Score unmet(Totals totals) {
            return new Score(0.0D, totals, 0, 0, false);
        }

        static Score full(Totals totals) {
            return new Score(totals.score(), totals, totals.fields(), totals.conditions(), true);
        }

        double total() {
            return totals.score();
        }

        int totalFields() {
            return totals.fields();
        }

        int totalConditions() {
            return totals.conditions();
        }

        double ratio() {
            // The share of the subtree's own total, used to compare OR children of different
            // sizes.
            return matched / totals.score();
        }

        Score withoutPartialCredit() {
            // Drops partial points from an unmet score but keeps its counts.
            return satisfied ? this : new Score(0.0D, totals, matchedFields, matchedConditions, false);
        }

        /**
         * Same tree on different offers: higher score, then more fields, then more conditions.
         */
        boolean betterThan(Score other) {
            if (matched != other.matched) {
                return matched > other.matched;
            }
            if (matchedFields != other.matchedFields) {
                return matchedFields > other.matchedFields;
            }
            return matchedConditions > other.matchedConditions;
        }

        /**
         * Different subtrees under one OR: a met child first, then the larger share of its own
         * total, then more fields.
         */
        boolean ratioBetterThan(Score other) {
            if (satisfied != other.satisfied) {
                return satisfied;
            }
            if (ratio() != other.ratio()) {
                return ratio() > other.ratio();
            }
            return matchedFields > other.matchedFields;
        }
    }

    /**
     * The SELL_ITEM_ENCHANTMENT argument: an id and, after "@", an optional level. The ordering
     * comparisons need the level.
     */
    private record EnchantmentArgument(String id, Integer level) {
        static EnchantmentArgument parse(String argument, ConditionComparison comparison) {
            String trimmed = argument.trim();
            int separator = trimmed.indexOf('@');
            // The id part is trimmed and namespaced through normalizeId. Text after '@' is the
            // level, and an empty level counts as none.
            String id = normalizeId(separator < 0 ? trimmed : trimmed.substring(0, separator), ConditionField.SELL_ITEM_ENCHANTMENT);
            String levelText = separator < 0 ? "" : trimmed.substring(separator + 1).trim();
            Integer level = levelText.isEmpty() ? null : parseInteger(levelText, ConditionField.SELL_ITEM_ENCHANTMENT);
            // Levels below 1 are rejected, which also keeps closeness from ever getting a
            // non-positive target.
            if (level != null && level < 1) {
                throw new IllegalArgumentException("Enchantment level must be at least 1, got " + level);
            }
            if (level == null && isOrdering(comparison)) {
                throw new IllegalArgumentException("Comparing an enchantment with " + comparison + " needs a level");
            }
            return new EnchantmentArgument(id, level);
        }

        String format() {
            return level == null ? id : id + "@" + level;
        }

        boolean matches(EnchantmentSnapshot enchantment, ConditionComparison comparison) {
            // Without a level, any enchantment with the id matches; with one, the level is also
            // compared using the given comparison.
            return enchantment.enchantmentId().equals(id)
                    && (level == null || compareNumbers(enchantment.level(), comparison, level));
        }
    }
}
