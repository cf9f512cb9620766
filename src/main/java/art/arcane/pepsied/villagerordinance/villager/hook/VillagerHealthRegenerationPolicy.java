package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

/**
 * When enabled, a hurt villager heals healAmount about once every averageHealTicks ticks: each
 * tick it rolls 0 to averageHealTicks - 1 and heals on 0.
 */
public record VillagerHealthRegenerationPolicy(
    boolean enabled,
    int averageHealTicks,
    float healAmount
) {
    public VillagerHealthRegenerationPolicy {
        // The caller rolls nextInt(averageHealTicks), which needs a positive bound.
        averageHealTicks = Math.max(1, averageHealTicks);
        // A negative amount would hurt the villager, so it is floored at zero; zero makes a heal
        // do nothing.
        healAmount = Math.max(0.0F, healAmount);
    }

    public static VillagerHealthRegenerationPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        GameplayConfigModel.VillagerRules villagers = gameplayConfig.villagers();
        return new VillagerHealthRegenerationPolicy(
            villagers.healthRegenerationEnabled(),
            villagers.healthRegenerationAverageTicks(),
            (float) villagers.healthRegenerationAmount()
        );
    }

    /**
     * Example: averageHealTicks 200 heals on about one tick in 200. A villager at full health
     * never heals, even on a roll of 0.
     */
    public boolean shouldHeal(int roll, float health, float maxHealth) {
        return this.enabled && roll == 0 && health < maxHealth;
    }
}
