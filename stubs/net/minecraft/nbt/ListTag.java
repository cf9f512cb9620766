// Plain stand-in for Minecraft's ListTag, which is not served here.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * A list of tags, which may be of different types. In binary form a list of mixed types (or of
 * compounds) is written as a list of compounds, where each element that is not a compound, or is a
 * compound holding only the key "", is wrapped as {"": element}; reading unwraps them.
 */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private static final String WRAPPER_KEY = "";

    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return this.list.get(index);
    }

    @Override
    public int size() {
        return this.list.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        return this.list.set(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public void add(int index, Tag tag) {
        this.list.add(index, Objects.requireNonNull(tag, "tag"));
    }

    @Override
    public Tag remove(int index) {
        return this.list.remove(index);
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag tag : this.list) {
            copy.list.add(tag.copy());
        }
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        byte elementType = this.binaryElementType();
        output.writeByte(elementType);
        output.writeInt(this.list.size());
        for (Tag tag : this.list) {
            (elementType == TAG_COMPOUND ? wrapIfNeeded(tag) : tag).write(output);
        }
    }

    private byte binaryElementType() {
        if (this.list.isEmpty()) {
            return TAG_END;
        }
        byte first = this.list.get(0).getId();
        return this.list.stream().allMatch(tag -> tag.getId() == first) ? first : TAG_COMPOUND;
    }

    private static Tag wrapIfNeeded(Tag tag) {
        if (tag instanceof CompoundTag compound && !isWrapper(compound)) {
            return compound;
        }
        CompoundTag wrapper = new CompoundTag();
        wrapper.put(WRAPPER_KEY, tag);
        return wrapper;
    }

    /**
     * The element a binary compound-list entry stands for.
     */
    static Tag unwrap(CompoundTag entry) {
        return isWrapper(entry) ? entry.get(WRAPPER_KEY) : entry;
    }

    private static boolean isWrapper(CompoundTag compound) {
        return compound.size() == 1 && compound.contains(WRAPPER_KEY);
    }

    @Override
    public String toString() {
        return this.list.stream().map(Tag::toString).collect(Collectors.joining(",", "[", "]"));
    }
}
