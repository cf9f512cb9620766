// Plain stand-in for Minecraft's ItemCost, which is not served here.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentExactPredicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/**
 * What a trade asks for: an item, a count of at least 1 and components the offered stack must have.
 * Saved as {id, count, components}; components is left out when none are required.
 */
public record ItemCost(Holder<Item> item, int count, DataComponentExactPredicate components) {
    public static final Codec<ItemCost> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemCost input) {
            Map<String, T> entries = new LinkedHashMap<>();
            DataResult<Map<String, T>> result = BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("id").encode(input.item, ops, entries)
                    .flatMap(map -> Codec.INT.fieldOf("count").encode(input.count, ops, map))
                    .flatMap(map -> DataComponentExactPredicate.CODEC.optionalFieldOf("components", DataComponentExactPredicate.EMPTY).encode(input.components, ops, map));
            return result.map(ops::createMap);
        }

        @Override
        public <T> DataResult<ItemCost> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> BuiltInRegistries.ITEM.holderByNameCodec().fieldOf("id").decode(ops, entries)
                    .flatMap(item -> Codec.INT.fieldOf("count").decode(ops, entries)
                            .flatMap(count -> count < 1
                                    ? DataResult.<ItemCost>error(() -> "Item cost count must be positive: " + count)
                                    : DataComponentExactPredicate.CODEC.optionalFieldOf("components", DataComponentExactPredicate.EMPTY).decode(ops, entries)
                                    .map(components -> new ItemCost(item, count, components)))));
        }
    };

    public ItemCost {
        Objects.requireNonNull(item, "item");
        Objects.requireNonNull(components, "components");
    }

    public ItemCost(ItemLike item, int count) {
        this(item.asItem().builtInRegistryHolder(), count, DataComponentExactPredicate.EMPTY);
    }

    /**
     * A new stack of the item, count and required components.
     */
    public ItemStack itemStack() {
        // Builds a new stack on every call, while Minecraft's ItemCost builds one stack up front
        // and returns that same stack.
        return new ItemStack(this.item, this.count, this.components.asPatch());
    }
}
