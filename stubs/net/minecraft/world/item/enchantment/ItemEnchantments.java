// Plain stand-in for Minecraft's ItemEnchantments, which is not served here.
package net.minecraft.world.item.enchantment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntMaps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;

/**
 * Enchantment levels of an item, in the order they were set. Saved as {levels:{id:level}}; levels
 * must be 1 to 255.
 */
public final class ItemEnchantments {
    private static final int MAX_LEVEL = 255;

    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    public static final Codec<ItemEnchantments> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemEnchantments input) {
            Map<String, T> levels = new LinkedHashMap<>();
            for (Object2IntMap.Entry<Holder<Enchantment>> entry : input.entrySet()) {
                DataResult<String> id = Enchantment.CODEC.encodeStart(ops, entry.getKey()).flatMap(ops::getStringValue);
                if (id instanceof DataResult.Error<String> error) {
                    return DataResult.error(error.messageSupplier());
                }
                levels.put(id.getOrThrow(), ops.createInt(entry.getIntValue()));
            }
            return DataResult.success(ops.createMap(Map.of("levels", ops.createMap(levels))));
        }

        @Override
        public <T> DataResult<ItemEnchantments> parse(DynamicOps<T> ops, T input) {
            // This stub reads only the form wrapped in a levels key and rejects a bare map of id
            // to level, which Minecraft's codec reads.
            return ops.getMap(input).flatMap(entries -> entries.containsKey("levels")
                    ? ops.getMap(entries.get("levels"))
                    : DataResult.<Map<String, T>>error(() -> "No key levels in " + entries.keySet())).flatMap(levels -> {
                Mutable enchantments = new Mutable(EMPTY);
                for (Map.Entry<String, T> entry : levels.entrySet()) {
                    DataResult<Holder<Enchantment>> enchantment = Enchantment.CODEC.parse(ops, ops.createString(entry.getKey()));
                    DataResult<Integer> level = ops.getNumberValue(entry.getValue()).map(Number::intValue)
                            .flatMap(value -> value >= 1 && value <= MAX_LEVEL
                                    ? DataResult.success(value)
                                    : DataResult.error(() -> "Enchantment level out of range 1-" + MAX_LEVEL + ": " + value));
                    DataResult<Holder<Enchantment>> set = enchantment.flatMap(holder -> level.map(value -> {
                        enchantments.set(holder, value);
                        return holder;
                    }));
                    if (set instanceof DataResult.Error<Holder<Enchantment>> error) {
                        return DataResult.error(error.messageSupplier());
                    }
                }
                return DataResult.success(enchantments.toImmutable());
            });
        }
    };

    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

    private ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments) {
        this.enchantments = enchantments;
    }

    public Set<Object2IntMap.Entry<Holder<Enchantment>>> entrySet() {
        return Object2IntMaps.unmodifiable(this.enchantments).object2IntEntrySet();
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof ItemEnchantments itemEnchantments && this.enchantments.equals(itemEnchantments.enchantments);
    }

    @Override
    public int hashCode() {
        return this.enchantments.hashCode();
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + this.enchantments + "}";
    }

    public static final class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> enchantments;

        public Mutable(ItemEnchantments enchantments) {
            this.enchantments = new Object2IntLinkedOpenHashMap<>(enchantments.enchantments);
        }

        /**
         * A level of 0 or less removes the enchantment.
         */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                this.enchantments.removeInt(enchantment);
            } else {
                this.enchantments.put(enchantment, Math.min(level, MAX_LEVEL));
            }
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(this.enchantments));
        }
    }
}
