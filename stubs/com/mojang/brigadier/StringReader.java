// Plain stand-in for Brigadier's StringReader, which is not served here.
package com.mojang.brigadier;

import java.util.Objects;

/**
 * A command line being read, with a cursor into it.
 */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = Objects.requireNonNull(string, "string");
    }

    public int getCursor() {
        return this.cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return this.cursor < this.string.length();
    }

    public char peek() {
        return this.string.charAt(this.cursor);
    }

    public void skip() {
        this.cursor++;
    }

    public String getRemaining() {
        return this.string.substring(this.cursor);
    }
}
