// Plain stand-in for Minecraft's VanillaRegistries, which is not served here.
package net.minecraft.data.registries;

import java.util.List;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * The vanilla registries: the built-in ones plus the data-driven enchantment and biome registries.
 * Every lookup made here shares the same registries, so holders from any of them are the same
 * objects.
 */
public final class VanillaRegistries {
    private static final Registry<Enchantment> ENCHANTMENT = createEnchantments();
    private static final Registry<Biome> BIOME = createBiomes();

    private VanillaRegistries() {
    }

    /**
     * Every call shares the same static registries; Minecraft builds a new set of registries on
     * each call.
     */
    public static RegistryAccess createLookup() {
        return new RegistryAccess.ImmutableRegistryAccess(List.of(
                BuiltInRegistries.DATA_COMPONENT_TYPE,
                BuiltInRegistries.ENTITY_TYPE,
                BuiltInRegistries.ITEM,
                BuiltInRegistries.MOB_EFFECT,
                BuiltInRegistries.VILLAGER_PROFESSION,
                BuiltInRegistries.VILLAGER_TYPE,
                ENCHANTMENT,
                BIOME
        ));
    }

    private static Registry<Biome> createBiomes() {
        MappedRegistry<Biome> registry = new MappedRegistry<>(Registries.BIOME);
        Biomes.bootstrap(registry);
        return registry;
    }

    private static Registry<Enchantment> createEnchantments() {
        MappedRegistry<Enchantment> registry = new MappedRegistry<>(Registries.ENCHANTMENT);
        Enchantments.bootstrap(registry);
        return registry;
    }
}
