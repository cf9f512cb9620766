// Plain stand-in for Minecraft's Items, which is not served here.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A few vanilla items, registered under their "minecraft:" ids.
 */
public final class Items {
    /**
     * Items here carry only a stack size where one is set, unlike Minecraft, where GLASS and
     * BARRIER are block items, BREAD and GOLDEN_APPLE are food and DIAMOND_SWORD has durability.
     */
    public static final Item AIR = registerItem("air", new Item.Properties());
    public static final Item BARRIER = registerItem("barrier", new Item.Properties());
    public static final Item BOOK = registerItem("book", new Item.Properties());
    public static final Item BREAD = registerItem("bread", new Item.Properties());
    public static final Item DIAMOND_SWORD = registerItem("diamond_sword", new Item.Properties().stacksTo(1));
    public static final Item EMERALD = registerItem("emerald", new Item.Properties());
    public static final Item ENCHANTED_BOOK = registerItem("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item GLASS = registerItem("glass", new Item.Properties());
    public static final Item GOLDEN_APPLE = registerItem("golden_apple", new Item.Properties());
    public static final Item LEAD = registerItem("lead", new Item.Properties());
    public static final Item PAPER = registerItem("paper", new Item.Properties());
    public static final Item WHEAT = registerItem("wheat", new Item.Properties());

    private Items() {
    }

    private static Item registerItem(String name, Item.Properties properties) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(properties.setId(key)));
    }
}
