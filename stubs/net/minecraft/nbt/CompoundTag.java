// Plain stand-in for Minecraft's CompoundTag, which is not served here.
package net.minecraft.nbt;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Named tags in insertion order. Typed getters are empty when the key is missing or holds another
 * type; numeric getters accept any numeric tag.
 */
public final class CompoundTag implements Tag {
    /**
     * Converts to and from any form; both ways work on copies.
     */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, CompoundTag input) {
            return DataResult.success(NbtOps.INSTANCE.convertTo(ops, input.copy()));
        }

        @Override
        public <T> DataResult<CompoundTag> parse(DynamicOps<T> ops, T input) {
            return ops.convertTo(NbtOps.INSTANCE, input) instanceof CompoundTag tag
                    ? DataResult.success(tag.copy())
                    : DataResult.error(() -> "Not a compound tag: " + input);
        }
    };
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    /**
     * A null tag throws NullPointerException in this stub, while Minecraft's CompoundTag throws
     * IllegalArgumentException.
     */
    public Tag put(String key, Tag tag) {
        return this.tags.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(tag, "tag"));
    }

    public void putInt(String key, int value) {
        this.put(key, IntTag.valueOf(value));
    }

    public void putString(String key, String value) {
        this.put(key, StringTag.valueOf(value));
    }

    public Tag get(String key) {
        return this.tags.get(key);
    }

    public boolean contains(String key) {
        return this.tags.containsKey(key);
    }

    public Tag remove(String key) {
        return this.tags.remove(key);
    }

    public Set<String> keySet() {
        return Collections.unmodifiableSet(this.tags.keySet());
    }

    public int size() {
        return this.tags.size();
    }

    public boolean isEmpty() {
        return this.tags.isEmpty();
    }

    public Optional<CompoundTag> getCompound(String key) {
        return this.tags.get(key) instanceof CompoundTag tag ? Optional.of(tag) : Optional.empty();
    }

    public Optional<ListTag> getList(String key) {
        return this.tags.get(key) instanceof ListTag tag ? Optional.of(tag) : Optional.empty();
    }

    public Optional<String> getString(String key) {
        return this.tags.get(key) instanceof StringTag tag ? Optional.of(tag.value()) : Optional.empty();
    }

    public Optional<int[]> getIntArray(String key) {
        return this.tags.get(key) instanceof IntArrayTag tag ? Optional.of(tag.getAsIntArray()) : Optional.empty();
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    /**
     * Each entry as type id, name and payload, closed by an end byte.
     */
    @Override
    public void write(DataOutput output) throws IOException {
        for (Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(TAG_END);
    }

    /**
     * Structural: same keys with equal tags, in any order.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof CompoundTag tag && this.tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }

    @Override
    public String toString() {
        return this.tags.entrySet().stream()
                .map(entry -> quoteKeyIfNeeded(entry.getKey()) + ":" + entry.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String quoteKeyIfNeeded(String key) {
        return SIMPLE_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key);
    }
}
