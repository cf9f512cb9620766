package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * When enabled, players can put a lead on a villager.
 */
public record VillagerLeadPolicy(boolean enabled) {
    /**
     * Reads the villager rules' lead switch; a null config is rejected.
     */
    public static VillagerLeadPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return new VillagerLeadPolicy(gameplayConfig.villagers().villagerLeadsEnabled());
    }
}
