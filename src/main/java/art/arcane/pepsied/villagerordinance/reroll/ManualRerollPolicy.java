package art.arcane.pepsied.villagerordinance.reroll;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * The server's rules for the Reroll button: whether it works, and how many ticks must pass
 * between two rerolls of one villager (0 for none).
 */
public record ManualRerollPolicy(boolean enabled, int cooldownTicks) {

    public ManualRerollPolicy {
        // A negative cooldown counts as none: -20 becomes 0.
        cooldownTicks = Math.max(0, cooldownTicks);
    }

    public static ManualRerollPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        // Reads the sanitized copy of the config rather than the raw one.
        GameplayConfigModel.TradeRules trades = gameplayConfig.sanitized().trades();
        return new ManualRerollPolicy(trades.manualRerollsEnabled(), trades.manualRerollCooldownTicks());
    }
}
