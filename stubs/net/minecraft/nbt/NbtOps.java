// Plain stand-in for Minecraft's NbtOps, which is not served here.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * NBT tags as a serialized form. Booleans are bytes 1 and 0.
 */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag createNumeric(Number value) {
        if (value instanceof Byte byteValue) {
            return ByteTag.valueOf(byteValue);
        }
        if (value instanceof Short shortValue) {
            return ShortTag.valueOf(shortValue);
        }
        if (value instanceof Integer intValue) {
            return IntTag.valueOf(intValue);
        }
        if (value instanceof Long longValue) {
            return LongTag.valueOf(longValue);
        }
        if (value instanceof Float floatValue) {
            return FloatTag.valueOf(floatValue);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    /**
     * Int streams reach this through DynamicOps' default createIntList and become a ListTag of
     * IntTags, whereas Minecraft's NbtOps overrides createIntList to build an IntArrayTag.
     */
    @Override
    public Tag createList(Stream<Tag> elements) {
        ListTag list = new ListTag();
        elements.forEach(list::add);
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        entries.forEach(compound::put);
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag numeric ? DataResult.success(numeric.box()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag string ? DataResult.success(string.value()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list) {
            return DataResult.success(list.stream());
        }
        if (input instanceof IntArrayTag array) {
            return DataResult.success(Arrays.stream(array.getAsIntArray()).mapToObj(IntTag::valueOf));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (input instanceof CompoundTag compound) {
            Map<String, Tag> entries = new LinkedHashMap<>();
            compound.keySet().forEach(key -> entries.put(key, compound.get(key)));
            return DataResult.success(entries);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps == this) {
            return (U) input;
        }
        if (input instanceof ByteTag tag) {
            return outOps.createByte(tag.value());
        }
        if (input instanceof ShortTag tag) {
            return outOps.createShort(tag.value());
        }
        if (input instanceof IntTag tag) {
            return outOps.createInt(tag.value());
        }
        if (input instanceof LongTag tag) {
            return outOps.createLong(tag.value());
        }
        if (input instanceof FloatTag tag) {
            return outOps.createFloat(tag.value());
        }
        if (input instanceof DoubleTag tag) {
            return outOps.createDouble(tag.value());
        }
        if (input instanceof StringTag tag) {
            return outOps.createString(tag.value());
        }
        if (input instanceof CompoundTag compound) {
            Map<String, U> entries = new LinkedHashMap<>();
            compound.keySet().forEach(key -> entries.put(key, this.convertTo(outOps, compound.get(key))));
            return outOps.createMap(entries);
        }
        return outOps.createList(this.getStream(input).getOrThrow().map(element -> this.convertTo(outOps, element)));
    }
}
