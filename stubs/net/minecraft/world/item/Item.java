// Plain stand-in for Minecraft's Item, which is not served here.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;

/**
 * An item kind. Its properties must carry its id, which gives the description id
 * "item.namespace.path"; its registry holder exists from construction and is bound on registration.
 */
public class Item implements ItemLike {
    private final Holder.Reference<Item> builtInRegistryHolder = Holder.Reference.createIntrusive(this);
    private final String descriptionId;
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        ResourceKey<Item> id = Objects.requireNonNull(properties.id, "Item id not set");
        this.descriptionId = "item." + id.identifier().getNamespace() + "." + id.identifier().getPath().replace('/', '.');
        this.maxStackSize = properties.maxStackSize;
    }

    public Holder.Reference<Item> builtInRegistryHolder() {
        return this.builtInRegistryHolder;
    }

    @Override
    public Item asItem() {
        return this;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(this.descriptionId);
    }

    public int getDefaultMaxStackSize() {
        return this.maxStackSize;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        private ResourceKey<Item> id;
        private int maxStackSize = 64;

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }

    /**
     * Using the item on a block; plain items do nothing.
     */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }
}
