/*
 * Decides whether sweet berry bush damage is blocked, based on the villagers section of the
 * gameplay config. blocks is true only when the policy is enabled and the source has the sweet
 * berry bush damage type.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;

import java.util.Objects;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;

public record VillagerBerryBushImmunityPolicy(boolean enabled) {

    public static VillagerBerryBushImmunityPolicy fromGameplay(GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return new VillagerBerryBushImmunityPolicy(gameplayConfig.villagers().immuneToBerryBushes());
    }

    public boolean blocks(DamageSource damageSource) {
        Objects.requireNonNull(damageSource, "damageSource");
        return enabled && damageSource.is(DamageTypes.SWEET_BERRY_BUSH);
    }
}
