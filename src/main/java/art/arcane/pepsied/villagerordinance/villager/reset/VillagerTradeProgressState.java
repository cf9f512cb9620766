package art.arcane.pepsied.villagerordinance.villager.reset;

import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.util.List;
import java.util.Objects;

/**
 * What a villager has earned by trading: its trade XP, its offer rows with their price demand
 * summed in demandBonusTotal, and its restock counters.
 */
public record VillagerTradeProgressState(
    int tradeXp,
    List<TradeOfferRuntimeState> offers,
    int demandBonusTotal,
    int dailyRestocksUsed,
    long lastRestockGameTick,
    boolean hasOffers
) {
    public VillagerTradeProgressState {
        if (tradeXp < 0) {
            throw new IllegalArgumentException("tradeXp must be >= 0");
        }
        offers = List.copyOf(Objects.requireNonNull(offers, "offers"));
        if (demandBonusTotal < 0) {
            throw new IllegalArgumentException("demandBonusTotal must be >= 0");
        }
        if (dailyRestocksUsed < 0) {
            throw new IllegalArgumentException("dailyRestocksUsed must be >= 0");
        }
        if (lastRestockGameTick < 0L) {
            throw new IllegalArgumentException("lastRestockGameTick must be >= 0");
        }
        if (hasOffers == offers.isEmpty()) {
            throw new IllegalArgumentException("hasOffers must match the offers");
        }
    }

    /**
     * No XP, no offers and no restocks, as a villager that has never traded.
     */
    public static VillagerTradeProgressState untrained() {
        return new VillagerTradeProgressState(0, List.of(), 0, 0, 0L, false);
    }
}
