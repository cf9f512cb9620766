// Plain stand-in for Minecraft's VillagerType, which is not served here.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

/**
 * A villager's biome look; a few types are registered with their keys here.
 */
public final class VillagerType {
    public static final ResourceKey<VillagerType> PLAINS = register("plains");
    public static final ResourceKey<VillagerType> DESERT = register("desert");
    public static final ResourceKey<VillagerType> SNOW = register("snow");

    private VillagerType() {
    }

    private static ResourceKey<VillagerType> register(String name) {
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE, Identifier.withDefaultNamespace(name));
        Registry.register(BuiltInRegistries.VILLAGER_TYPE, key, new VillagerType());
        return key;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.VILLAGER_TYPE.getKey(this));
    }

    /**
     * Deserts give desert villagers, snowy plains snow ones, every other biome plains ones.
     */
    public static ResourceKey<VillagerType> byBiome(Holder<Biome> biome) {
        // Minecraft also maps jungle, savanna, swamp and taiga biomes; this stub maps only two.
        if (biome.is(Biomes.DESERT)) {
            return DESERT;
        }
        return biome.is(Biomes.SNOWY_PLAINS) ? SNOW : PLAINS;
    }
}
