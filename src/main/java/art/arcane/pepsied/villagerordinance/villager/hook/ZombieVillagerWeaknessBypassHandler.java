/*
 * Lets a player start curing a zombie villager with a golden apple even when it has no Weakness,
 * if the cure config allows it. tryCureWithoutWeakness repeats the
 * shouldInterceptCureWithoutWeakness checks and then uses up one apple. It works out a conversion
 * time from ZombieVillagerCurePolicy and starts the conversion by calling the entity's own
 * startConverting through reflection. The policy is rebuilt from the current config state on every
 * call, so config changes take effect at the next interaction.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ZombieVillagerWeaknessBypassHandler {
    /**
     * The method is looked up once, when the class loads, and reused for every cure.
     */
    private static final Method START_CONVERTING = resolveStartConvertingMethod();
    private static final int VANILLA_MIN_CONVERSION_TICKS = 3600;
    /**
     * nextInt(2401) yields 0 to 2400, so the fallback duration 3600 + offset falls between 3600
     * and 6000 ticks.
     */
    private static final int VANILLA_RANDOM_CONVERSION_RANGE = 2401;

    private ZombieVillagerWeaknessBypassHandler() {
    }

    public static boolean shouldInterceptCureWithoutWeakness(
        Player player,
        InteractionHand hand,
        ZombieVillager zombieVillager
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(zombieVillager, "zombieVillager");

        // Checking isConverting stops a second apple from restarting a cure that is already
        // running. Checking for Weakness leaves those cases to the normal cure path.
        return currentPolicy().allowCuringWithoutWeakness()
            && zombieVillager.isAlive()
            && !zombieVillager.isRemoved()
            && !zombieVillager.isConverting()
            && !zombieVillager.hasEffect(MobEffects.WEAKNESS)
            && isGoldenApple(player.getItemInHand(hand));
    }

    public static InteractionResult tryCureWithoutWeakness(
        Player player,
        InteractionHand hand,
        ZombieVillager zombieVillager
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(zombieVillager, "zombieVillager");
        if (!shouldInterceptCureWithoutWeakness(player, hand, zombieVillager)) {
            return InteractionResult.PASS;
        }

        ItemStack heldItem = player.getItemInHand(hand);
        // Players with instabuild, such as in creative mode, keep their apple.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }

        ZombieVillagerCurePolicy policy = currentPolicy();
        // One random offset is drawn and shared, so the configured time and the fallback time use
        // the same roll.
        int vanillaRandomOffset = zombieVillager.getRandom().nextInt(VANILLA_RANDOM_CONVERSION_RANGE);
        int conversionTicks = policy.configuredStartTicks(vanillaRandomOffset);
        // When the cure is not instant and the configured time is zero or less, the fallback
        // duration is used; for example, an offset of 1000 gives 4600 ticks. When the cure is
        // instant, the configured value is passed on unchanged.
        if (!policy.instantCure() && conversionTicks <= 0) {
            conversionTicks = VANILLA_MIN_CONVERSION_TICKS + vanillaRandomOffset;
        }
        startConverting(zombieVillager, player.getUUID(), conversionTicks);
        // The result is chosen according to whether this call runs on the client side or the
        // server side.
        return Minecraft12111Compat.sidedSuccess(zombieVillager.level().isClientSide());
    }

    private static boolean isGoldenApple(ItemStack stack) {
        return stack.is(Items.GOLDEN_APPLE);
    }

    private static ZombieVillagerCurePolicy currentPolicy() {
        return ZombieVillagerCurePolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
    }

    private static void startConverting(
        ZombieVillager zombieVillager,
        UUID conversionStarter,
        int conversionTicks
    ) {
        try {
            // Arguments must match the resolved signature: the starter's UUID, then a primitive
            // int tick count.
            START_CONVERTING.invoke(zombieVillager, conversionStarter, conversionTicks);
        } catch (ReflectiveOperationException exception) {
            // ReflectiveOperationException covers both access failures and exceptions thrown
            // inside startConverting, and both surface here as an unchecked error.
            throw new IllegalStateException("Failed to start ZombieVillager conversion without weakness", exception);
        }
    }

    private static Method resolveStartConvertingMethod() {
        // Resolves the declared method named startConverting(UUID, int) on ZombieVillager itself.
        return RuntimeReflectionResolver.resolveDeclaredMethod(
            ZombieVillager.class,
            "startConverting",
            UUID.class,
            Integer.TYPE);
    }
}
