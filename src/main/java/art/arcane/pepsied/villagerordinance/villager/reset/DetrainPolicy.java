package art.arcane.pepsied.villagerordinance.villager.reset;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * Whether players may detrain villagers: take the profession away, with its level, XP, offers and
 * job site, even after the villager has traded.
 */
public record DetrainPolicy(boolean enabled) {
    /**
     * Reads the villager rules' detrain switch; a null config is rejected rather than read as
     * disabled.
     */
    public static DetrainPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return new DetrainPolicy(gameplayConfig.villagers().detrainEnabled());
    }
}
