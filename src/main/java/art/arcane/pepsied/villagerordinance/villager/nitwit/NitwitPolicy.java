package art.arcane.pepsied.villagerordinance.villager.nitwit;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * convertExistingNitwitsToUnemployed turns every nitwit into an unemployed villager that can take
 * a job; preventNewNitwits does so only for nitwits that are just appearing (spawned, or grown up
 * from a baby).
 */
public record NitwitPolicy(
    boolean convertExistingNitwitsToUnemployed,
    boolean preventNewNitwits
) {
    /**
     * The two switches are independent; with both on, converting existing nitwits already covers
     * new ones.
     */
    public static NitwitPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return new NitwitPolicy(
            gameplayConfig.villagers().convertExistingNitwitsToUnemployed(),
            gameplayConfig.villagers().preventNewNitwits()
        );
    }
}
