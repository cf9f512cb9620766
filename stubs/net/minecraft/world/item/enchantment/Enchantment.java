// Plain stand-in for Minecraft's Enchantment, which is not served here.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.RegistryFixedCodec;

/**
 * An enchantment's name and highest level. Enchantments live in a registry reached through a
 * registry lookup, so their holders only encode and decode with registry-aware ops.
 */
public record Enchantment(Component description, int maxLevel) {
    public static final RegistryFixedCodec<Enchantment> CODEC = RegistryFixedCodec.create(Registries.ENCHANTMENT);

    public int getMaxLevel() {
        return this.maxLevel;
    }

    /**
     * The name, followed by the level unless both the level and the highest level are 1.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        // No gray or curse-red style is applied, unlike Minecraft.
        MutableComponent name = enchantment.value().description().copy();
        if (level != 1 || enchantment.value().getMaxLevel() != 1) {
            name.append(" ").append(Component.translatable("enchantment.level." + level));
        }
        return name;
    }
}
