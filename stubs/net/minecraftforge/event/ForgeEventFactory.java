// Plain stand-in for Forge's ForgeEventFactory, which is not served here.
package net.minecraftforge.event;

import java.util.function.Consumer;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Conversion notices. The stand-in posts no conversion events, so nothing vetoes a conversion and
 * nobody is told of one.
 */
public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    public static boolean canLivingConvert(LivingEntity entity, EntityType<?> outcome, Consumer<Integer> timer) {
        return true;
    }

    public static void onLivingConvert(LivingEntity entity, LivingEntity outcome) {
    }
}
