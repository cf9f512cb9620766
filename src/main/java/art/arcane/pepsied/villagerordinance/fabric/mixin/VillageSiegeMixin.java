package art.arcane.pepsied.villagerordinance.fabric.mixin;

import art.arcane.pepsied.villagerordinance.villager.hook.ZombieSiegeHandler;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.village.VillageSiege;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Changes only the odds of a siege night, not what a siege does once it starts.
 */
@Mixin(VillageSiege.class)
abstract class VillageSiegeMixin {
    /**
     * The night roll is the only nextInt(int) in tick, and a siege night starts on 0; the handler
     * makes that roll from the configured chance instead.
     */
    @Redirect(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/RandomSource;nextInt(I)I"))
    private int villagerOrdinance$redirectSiegeNightRoll(
            RandomSource randomSource,
            int vanillaBound
    ) {
        // The roll still comes from the level's own random source. Whatever is returned is used as
        // the roll: 0 starts a siege night, anything else skips it.
        return ZombieSiegeHandler.resolveSiegeNightRoll(randomSource, vanillaBound);
    }
}
