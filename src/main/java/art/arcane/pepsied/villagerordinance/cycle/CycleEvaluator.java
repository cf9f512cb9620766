package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.condition.ConditionEvaluator;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Tests a villager's offers against a session's condition tree and turns a match into the stop
 * the client shows. A match that needs a locked preview row is a locked match when locked trades
 * may be shown, and a hidden match otherwise, which names no row.
 */
public final class CycleEvaluator {
    private final ConditionEvaluator conditionEvaluator = new ConditionEvaluator();

    /**
     * Throws a RuntimeException when the payload cannot be compiled.
     */
    public ConditionNode compile(ConditionTreePayload payload) {
        return this.conditionEvaluator.compile(Objects.requireNonNull(payload, "payload"));
    }

    /**
     * Empty when the tree does not hold; a villager without offers matches nothing.
     */
    public Optional<CycleViewState.CycleStopState> evaluate(
        List<OfferSnapshot> previewedOffers,
        ConditionNode conditionTree,
        boolean lockedTradeVisibilityAllowed
    ) {
        Objects.requireNonNull(previewedOffers, "previewedOffers");
        Objects.requireNonNull(conditionTree, "conditionTree");
        // Returns before the tree is tested, so even a tree met only through negation cannot match
        // a villager with no offers.
        if (previewedOffers.isEmpty()) {
            return Optional.empty();
        }
        return this.conditionEvaluator.matchOfferCollection(previewedOffers, conditionTree)
            .map(match -> stopStateFor(match.matchedOffers(), lockedTradeVisibilityAllowed));
    }

    /**
     * A locked offer anywhere in the match decides the stop, and the first one found names the
     * tier; visible offers name a row only when no locked offer was needed.
     */
    private static CycleViewState.CycleStopState stopStateFor(List<OfferSnapshot> matchedOffers, boolean lockedTradeVisibilityAllowed) {
        // The evaluator tries visible offers first, so a locked row in the match means the tree
        // could not be met without it.
        Optional<OfferSnapshot> lockedOffer = matchedOffers.stream().filter(OfferSnapshot::isLocked).findFirst();
        if (lockedOffer.isPresent()) {
            // The hidden stop carries no match snapshot, so the locked row's position does not
            // reach a client that may not see locked trades.
            if (!lockedTradeVisibilityAllowed) {
                return new CycleViewState.CycleStopState(
                    CycleViewState.CycleStopReason.MATCHED_HIDDEN_OFFER,
                    "Matching offer found in a hidden locked tier.",
                    null
                );
            }
            OfferMeta meta = lockedOffer.get().meta();
            return new CycleViewState.CycleStopState(
                CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER,
                "Matching locked offer preview found in tier " + meta.userFacingTier() + ".",
                matchSnapshot(meta, true)
            );
        }
        // A tree met only through negation names no offer.
        if (matchedOffers.isEmpty()) {
            return new CycleViewState.CycleStopState(
                CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER,
                "The current offers match the condition profile.",
                null
            );
        }
        // The first matched offer names the row shown; any other matched offers are left out of
        // the stop.
        OfferMeta meta = matchedOffers.get(0).meta();
        return new CycleViewState.CycleStopState(
            CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER,
            "Matching offer found in row " + meta.userFacingTradeRow() + ".",
            matchSnapshot(meta, false)
        );
    }

    private static CycleViewState.MatchSnapshot matchSnapshot(OfferMeta meta, boolean lockedOffer) {
        // The snapshot holds the absolute row index together with the tier and slot, so the client
        // can place the row whether or not it is locked.
        return new CycleViewState.MatchSnapshot(lockedOffer, meta.absoluteRowIndex(), meta.tier(), meta.slotInTier());
    }
}
