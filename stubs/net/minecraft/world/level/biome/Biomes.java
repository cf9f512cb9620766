// Plain stand-in for Minecraft's Biomes, which is not served here.
package net.minecraft.world.level.biome;

import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keys of a few vanilla biomes; bootstrap fills a registry with them.
 */
public final class Biomes {
    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    public static final ResourceKey<Biome> SNOWY_PLAINS = key("snowy_plains");

    private Biomes() {
    }

    public static void bootstrap(WritableRegistry<Biome> registry) {
        registry.register(PLAINS, new Biome());
        registry.register(DESERT, new Biome());
        registry.register(SNOWY_PLAINS, new Biome());
    }

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(Registries.BIOME, Identifier.withDefaultNamespace(name));
    }
}
