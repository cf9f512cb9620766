// Plain stand-in for Minecraft's Enchantments, which is not served here.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.WritableRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Keys of a few vanilla enchantments; bootstrap fills a registry with them.
 */
public final class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = key("efficiency");
    public static final ResourceKey<Enchantment> MENDING = key("mending");
    public static final ResourceKey<Enchantment> PROTECTION = key("protection");
    public static final ResourceKey<Enchantment> SHARPNESS = key("sharpness");
    public static final ResourceKey<Enchantment> UNBREAKING = key("unbreaking");

    private Enchantments() {
    }

    /**
     * Only these five are registered, each with just a name and a highest level, unlike Minecraft,
     * whose bootstrap registers every vanilla enchantment with its costs, slots and effects.
     */
    public static void bootstrap(WritableRegistry<Enchantment> registry) {
        register(registry, EFFICIENCY, 5);
        register(registry, MENDING, 1);
        register(registry, PROTECTION, 4);
        register(registry, SHARPNESS, 5);
        register(registry, UNBREAKING, 3);
    }

    private static void register(WritableRegistry<Enchantment> registry, ResourceKey<Enchantment> key, int maxLevel) {
        Identifier id = key.identifier();
        registry.register(key, new Enchantment(Component.translatable("enchantment." + id.getNamespace() + "." + id.getPath()), maxLevel));
    }

    private static ResourceKey<Enchantment> key(String name) {
        return ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(name));
    }
}
