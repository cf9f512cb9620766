package art.arcane.pepsied.villagerordinance.trade.infinite;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * When enabled, every offer is made usable again right after each trade, so it never runs out.
 */
public record InfiniteTradesPolicy(boolean enabled) {
    /**
     * Reads only the trades' infinite switch; a null config is rejected rather than read as
     * disabled.
     */
    public static InfiniteTradesPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return new InfiniteTradesPolicy(gameplayConfig.trades().infiniteTradesEnabled());
    }
}
