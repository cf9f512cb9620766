// Plain stand-in for Forge's ForgeRegistries, which is not served here.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    public static final IForgeRegistry<Item> ITEMS = of(BuiltInRegistries.ITEM);

    private ForgeRegistries() {
    }

    private static <T> IForgeRegistry<T> of(Registry<T> registry) {
        return new IForgeRegistry<>() {
            @Override
            public ResourceKey<? extends Registry<T>> getRegistryKey() {
                return registry.key();
            }

            @Override
            public void register(ResourceKey<T> key, T value) {
                Registry.register(registry, key, value);
            }
        };
    }
}
