package art.arcane.pepsied.villagerordinance.trade.restock;

import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.List;
import java.util.Objects;

/**
 * A villager's offer rows in row order, with its restock counters as read from the villager.
 */
public record VillagerTradeRuntimeState(
    List<TradeOfferRuntimeState> offers,
    int dailyRestocksUsed,
    long lastRestockGameTick
) {
    public VillagerTradeRuntimeState {
        // Copied, so later changes to the caller's list do not change the decision; List.copyOf
        // also rejects null rows.
        offers = List.copyOf(Objects.requireNonNull(offers, "offers"));
        if (dailyRestocksUsed < 0) {
            throw new IllegalArgumentException("dailyRestocksUsed must be >= 0");
        }
        if (lastRestockGameTick < 0L) {
            throw new IllegalArgumentException("lastRestockGameTick must be >= 0");
        }
    }

    /**
     * The counters come from raw villager fields, so negative values are floored at zero here
     * rather than rejected.
     */
    public static VillagerTradeRuntimeState create(
            List<TradeOfferRuntimeState> offers,
            int dailyRestocksUsed,
            long lastRestockGameTick
    ) {
        return new VillagerTradeRuntimeState(offers, Math.max(0, dailyRestocksUsed), Math.max(0L, lastRestockGameTick));
    }

    /**
     * False for a villager with no offers.
     */
    public boolean hasExhaustedOffers() {
        return this.offers.stream().anyMatch(TradeOfferRuntimeState::stockExhausted);
    }
}
