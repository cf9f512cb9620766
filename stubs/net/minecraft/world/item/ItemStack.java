// Plain stand-in for Minecraft's ItemStack, which is not served here.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ItemLike;

/**
 * An item, a count and component values. A stack of air or of count 0 or less is empty.
 */
public final class ItemStack implements DataComponentHolder {
    private static final int MAX_CODEC_COUNT = 99;

    public static final ItemStack EMPTY = new ItemStack((Void) null);
    /**
     * Saved as {id, count, components}; components is left out when there are none. Empty stacks,
     * unknown ids and counts outside 1..99 give errors.
     */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack input) {
            if (input.isEmpty()) {
                return DataResult.error(() -> "Item must not be minecraft:air");
            }
            Map<String, T> entries = new LinkedHashMap<>();
            entries.put("id", ops.createString(input.item.builtInRegistryHolder().key().identifier().toString()));
            entries.put("count", ops.createInt(input.count));
            // Components are written and read here as a full map of values, unlike Minecraft's
            // stack codec, which stores only a patch against the item's default components and can
            // mark a default as removed.
            if (!input.components.isEmpty()) {
                DataResult<T> components = DataComponentMap.CODEC.encodeStart(ops, input.components);
                if (components instanceof DataResult.Error<T> error) {
                    return DataResult.error(error.messageSupplier());
                }
                entries.put("components", components.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                T idValue = entries.get("id");
                if (idValue == null) {
                    return DataResult.error(() -> "No key id in " + entries.keySet());
                }
                DataResult<Holder<Item>> item = ops.getStringValue(idValue).flatMap(Identifier::read).flatMap(id -> BuiltInRegistries.ITEM.get(id)
                        .filter(reference -> reference.value() != Items.AIR)
                        .<DataResult<Holder<Item>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown or empty item: " + id)));
                DataResult<Integer> count = entries.containsKey("count")
                        ? ops.getNumberValue(entries.get("count")).map(Number::intValue)
                        : DataResult.success(1);
                DataResult<DataComponentMap> components = entries.containsKey("components")
                        ? DataComponentMap.CODEC.parse(ops, entries.get("components"))
                        : DataResult.success(DataComponentMap.EMPTY);
                return item.flatMap(holder -> count.flatMap(amount -> amount < 1 || amount > MAX_CODEC_COUNT
                        ? DataResult.<ItemStack>error(() -> "Count out of range 1-" + MAX_CODEC_COUNT + ": " + amount)
                        : components.map(map -> new ItemStack(holder, amount, map))));
            });
        }
    };

    private final Item item;
    private int count;
    private final PatchedDataComponentMap components;

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
        this.components = new PatchedDataComponentMap(DataComponentMap.EMPTY);
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // Stacks built here start with no components at all, unlike Minecraft, where a new stack
        // starts from its item's default components, such as its name and max stack size.
        this(item.asItem().builtInRegistryHolder(), count, DataComponentMap.EMPTY);
    }

    public ItemStack(Holder<Item> item, int count, DataComponentMap components) {
        this.item = Objects.requireNonNull(item, "item").value();
        this.count = count;
        this.components = new PatchedDataComponentMap(components);
    }

    public boolean isEmpty() {
        return this == EMPTY || this.item == null || this.item == Items.AIR || this.count <= 0;
    }

    public Item getItem() {
        return this.isEmpty() ? Items.AIR : this.item;
    }

    public boolean is(Item item) {
        return this.getItem() == item;
    }

    public int getCount() {
        return this.isEmpty() ? 0 : this.count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int increment) {
        this.setCount(this.getCount() + increment);
    }

    public void shrink(int decrement) {
        this.grow(-decrement);
    }

    public int getMaxStackSize() {
        // This stub reads the item's default stack size and ignores any max stack size component
        // set on the stack, unlike Minecraft, which reads that component from the stack itself.
        return this.getItem().getDefaultMaxStackSize();
    }

    @Override
    public DataComponentMap getComponents() {
        return this.components;
    }

    /**
     * A null value removes the component. Returns the previous value. EMPTY is never changed.
     */
    public <T> T set(DataComponentType<T> type, T value) {
        return this == EMPTY ? null : this.components.set(type, value);
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : this.components.remove(type);
    }

    public ItemStack copy() {
        return this.isEmpty() ? EMPTY : new ItemStack(this.item.builtInRegistryHolder(), this.count, this.components);
    }

    /**
     * The custom name when one is set, else the item's name.
     */
    public Component getHoverName() {
        Component customName = this.get(DataComponents.CUSTOM_NAME);
        return customName != null ? customName : this.getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        return first.getItem() == second.getItem() && (first.isEmpty() && second.isEmpty() || first.components.equals(second.components));
    }

    @Override
    public String toString() {
        return this.getCount() + " " + this.getItem();
    }
}
