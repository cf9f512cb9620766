/*
 * Tests InfiniteTradesService.applySuccessfulTrade. With the policy on, a sold-out offer is turned
 * back into a usable one after a trade; with it off, the offer is left alone. Each result reports
 * both the resulting offer state and whether it changed. Reporting the same trade a second time
 * must change nothing.
 */
package art.arcane.pepsied.villagerordinance.trade.infinite;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class InfiniteTradesServiceTest {
    private static final VillagerTarget TARGET =
            new VillagerTarget(new UUID(1L, 2L), 7, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0));

    private final InfiniteTradesService service = new InfiniteTradesService();

    private static SuccessfulTradeRequest trade(TradeOfferRuntimeState offerState) {
        // Every request shares one villager, player, profession and tick; only the offer state
        // varies.
        return new SuccessfulTradeRequest(TARGET, new UUID(3L, 4L), "minecraft:librarian", offerState, 100L);
    }

    @Test
    void restoresASoldOutOfferAfterATradeKeepingRowAndDemand() {
        // The restore sets the second value to 0 and clears the last flag. The row index, the
        // third value and the demand of 3 stay as they are, and the result is no longer exhausted.
        TradeOfferRuntimeState soldOut = new TradeOfferRuntimeState(2, 12, 12, 3, true);
        assertTrue(soldOut.stockExhausted());

        InfiniteTradeResult result = service.applySuccessfulTrade(trade(soldOut), new InfiniteTradesPolicy(true));

        assertTrue(result.offerStateChanged());
        assertEquals(new TradeOfferRuntimeState(2, 0, 12, 3, false), result.offerState());
        assertFalse(result.offerState().stockExhausted());
        // Seen again (the hook and the tick both report the trade), the restored row stays as it is.
        assertFalse(service.applySuccessfulTrade(trade(result.offerState()), new InfiniteTradesPolicy(true)).offerStateChanged());
    }

    @Test
    void disabledPolicyLeavesTheUsedOfferAlone() {
        TradeOfferRuntimeState used = new TradeOfferRuntimeState(0, 5, 16, 0, false);

        // With the policy off, the input state comes back equal and flagged as unchanged, even
        // though the offer shows use.
        InfiniteTradeResult result = service.applySuccessfulTrade(trade(used), new InfiniteTradesPolicy(false));

        assertFalse(result.offerStateChanged());
        assertEquals(used, result.offerState());
    }
}
