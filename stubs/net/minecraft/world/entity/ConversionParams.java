// Plain stand-in for Minecraft's ConversionParams, which is not served here.
package net.minecraft.world.entity;

/**
 * How a mob turns into another type: whether its equipment and its loot pick-up carry over.
 */
public record ConversionParams(boolean keepEquipment, boolean preserveCanPickUpLoot) {
    public static ConversionParams single(Mob mob, boolean keepEquipment, boolean preserveCanPickUpLoot) {
        return new ConversionParams(keepEquipment, preserveCanPickUpLoot);
    }

    @FunctionalInterface
    public interface AfterConversion<T extends Mob> {
        void finalizeConversion(T converted);
    }
}
