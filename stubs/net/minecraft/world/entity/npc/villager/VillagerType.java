// Plain stand-in for Minecraft's VillagerType, which is not served here.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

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
}
