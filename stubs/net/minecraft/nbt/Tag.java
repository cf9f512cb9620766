// Plain stand-in for Minecraft's Tag, which is not served here.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

/**
 * One NBT value. toString() gives SNBT that TagParser reads back to an equal tag.
 */
public interface Tag {
    byte TAG_END = 0;
    byte TAG_BYTE = 1;
    byte TAG_SHORT = 2;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_FLOAT = 5;
    byte TAG_DOUBLE = 6;
    /**
     * Minecraft also has byte arrays (7) and long arrays (12); this stub has neither.
     */
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    /**
     * A deep copy; immutable tags return themselves.
     */
    Tag copy();

    /**
     * The text of a string tag; empty for every other tag.
     */
    default Optional<String> asString() {
        return Optional.empty();
    }

    /**
     * Writes the payload only, without type id or name.
     */
    void write(DataOutput output) throws IOException;
}
