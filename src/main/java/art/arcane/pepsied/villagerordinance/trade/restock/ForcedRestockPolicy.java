package art.arcane.pepsied.villagerordinance.trade.restock;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * Lets villagers with sold-out offers restock where the game would not, for example after their
 * workstation is gone, at most maximumRestocksPerDay times a day and minimumTicksBetweenRestocks
 * apart.
 */
public record ForcedRestockPolicy(
    boolean enabled,
    boolean requireMatchingWorkstation,
    int minimumTicksBetweenRestocks,
    int maximumRestocksPerDay
) {
    public ForcedRestockPolicy {
        // Out-of-range config is clamped, not rejected: a negative interval means no cooldown, and
        // a daily limit below 1 still allows one forced restock a day.
        minimumTicksBetweenRestocks = Math.max(0, minimumTicksBetweenRestocks);
        maximumRestocksPerDay = Math.max(1, maximumRestocksPerDay);
    }

    public static ForcedRestockPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        GameplayConfigModel.TradeRules trades = gameplayConfig.trades();
        // forcedRestockIntervalTicks becomes the minimum gap between restocks.
        return new ForcedRestockPolicy(
            trades.forcedRestocksEnabled(),
            trades.forcedRestocksRequireMatchingWorkstation(),
            trades.forcedRestockIntervalTicks(),
            trades.forcedRestocksPerDay()
        );
    }
}
