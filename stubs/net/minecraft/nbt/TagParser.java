// Plain stand-in for Minecraft's TagParser, which is not served here.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Reads SNBT: compounds, lists, int arrays ([I;...]), quoted strings (single or double quotes),
 * true/false, numbers with the b/s/L/f/d suffixes, and any other bare word as a string.
 */
public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final int MAX_DEPTH = 512;

    private final String input;
    private int cursor;

    private TagParser(String input) {
        this.input = input;
    }

    /**
     * The whole text must be one compound, with nothing but whitespace after it.
     */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.readCompound(0);
        parser.skipWhitespace();
        if (parser.cursor < text.length()) {
            throw parser.error("Unexpected trailing data");
        }
        return tag;
    }

    private Tag readValue(int depth) throws CommandSyntaxException {
        this.skipWhitespace();
        if (!this.canRead()) {
            throw this.error("Expected value");
        }
        char next = this.peek();
        if (next == '{') {
            return this.readCompound(depth + 1);
        }
        if (next == '[') {
            return this.readListOrArray(depth + 1);
        }
        if (next == '"' || next == '\'') {
            return StringTag.valueOf(this.readQuoted());
        }
        String word = this.readUnquoted();
        if (word.isEmpty()) {
            throw this.error("Expected value");
        }
        return typedWord(word);
    }

    private CompoundTag readCompound(int depth) throws CommandSyntaxException {
        this.checkDepth(depth);
        this.skipWhitespace();
        this.expect('{');
        CompoundTag tag = new CompoundTag();
        this.skipWhitespace();
        if (this.canRead() && this.peek() == '}') {
            this.cursor++;
            return tag;
        }
        while (true) {
            this.skipWhitespace();
            String key = this.canRead() && (this.peek() == '"' || this.peek() == '\'') ? this.readQuoted() : this.readUnquoted();
            if (key.isEmpty()) {
                throw this.error("Expected key");
            }
            this.skipWhitespace();
            this.expect(':');
            tag.put(key, this.readValue(depth));
            this.skipWhitespace();
            if (this.canRead() && this.peek() == ',') {
                this.cursor++;
                continue;
            }
            this.expect('}');
            return tag;
        }
    }

    private Tag readListOrArray(int depth) throws CommandSyntaxException {
        this.checkDepth(depth);
        this.expect('[');
        // Only the I; prefix is taken here, whereas Minecraft's parser also reads [B;...] and
        // [L;...]. Here "[B;1b]" is read as a list, takes the bare word B as a string, and then
        // fails with "Expected ']'" at the semicolon.
        if (this.input.startsWith("I;", this.cursor)) {
            this.cursor += 2;
            return this.readIntArray();
        }
        ListTag list = new ListTag();
        this.skipWhitespace();
        if (this.canRead() && this.peek() == ']') {
            this.cursor++;
            return list;
        }
        while (true) {
            list.add(this.readValue(depth));
            this.skipWhitespace();
            if (this.canRead() && this.peek() == ',') {
                this.cursor++;
                continue;
            }
            this.expect(']');
            return list;
        }
    }

    private IntArrayTag readIntArray() throws CommandSyntaxException {
        List<Integer> values = new ArrayList<>();
        this.skipWhitespace();
        if (this.canRead() && this.peek() == ']') {
            this.cursor++;
            return new IntArrayTag(new int[0]);
        }
        while (true) {
            this.skipWhitespace();
            String word = this.readUnquoted();
            if (!INT.matcher(word).matches()) {
                throw this.error("Expected an int in int array, got '" + word + "'");
            }
            try {
                values.add(Integer.parseInt(word));
            } catch (NumberFormatException exception) {
                throw this.error("Int out of range: " + word);
            }
            this.skipWhitespace();
            if (this.canRead() && this.peek() == ',') {
                this.cursor++;
                continue;
            }
            this.expect(']');
            return new IntArrayTag(values.stream().mapToInt(Integer::intValue).toArray());
        }
    }

    /**
     * A number too large for its type stays a string, as does any word that is no number.
     */
    private static Tag typedWord(String word) {
        String lower = word.toLowerCase(Locale.ROOT);
        if (lower.equals("true") || lower.equals("false")) {
            return ByteTag.valueOf(lower.equals("true"));
        }
        String body = word.substring(0, word.length() - 1);
        try {
            if (BYTE.matcher(word).matches()) {
                return ByteTag.valueOf(Byte.parseByte(body));
            }
            if (SHORT.matcher(word).matches()) {
                return ShortTag.valueOf(Short.parseShort(body));
            }
            if (LONG.matcher(word).matches()) {
                return LongTag.valueOf(Long.parseLong(body));
            }
            if (INT.matcher(word).matches()) {
                return IntTag.valueOf(Integer.parseInt(word));
            }
            if (FLOAT.matcher(word).matches()) {
                return FloatTag.valueOf(Float.parseFloat(body));
            }
            if (DOUBLE.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(body));
            }
            if (DOUBLE_NO_SUFFIX.matcher(word).matches()) {
                return DoubleTag.valueOf(Double.parseDouble(word));
            }
        } catch (NumberFormatException ignored) {
            // out of range: kept as a string below
        }
        return StringTag.valueOf(word);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = this.input.charAt(this.cursor++);
        StringBuilder builder = new StringBuilder();
        while (this.canRead()) {
            char character = this.input.charAt(this.cursor++);
            if (character == quote) {
                return builder.toString();
            }
            if (character != '\\') {
                builder.append(character);
                continue;
            }
            if (!this.canRead()) {
                break;
            }
            char escaped = this.input.charAt(this.cursor++);
            switch (escaped) {
                case 'n' -> builder.append('\n');
                case 'r' -> builder.append('\r');
                case 't' -> builder.append('\t');
                case 'b' -> builder.append('\b');
                case 'f' -> builder.append('\f');
                case '\\', '"', '\'' -> builder.append(escaped);
                default -> {
                    this.cursor--;
                    throw this.error("Invalid escape sequence '\\" + escaped + "'");
                }
            }
        }
        throw this.error("Unclosed quoted string");
    }

    private String readUnquoted() {
        int start = this.cursor;
        while (this.canRead() && isUnquotedChar(this.peek())) {
            this.cursor++;
        }
        return this.input.substring(start, this.cursor);
    }

    private static boolean isUnquotedChar(char character) {
        return character >= '0' && character <= '9' || character >= 'A' && character <= 'Z' || character >= 'a' && character <= 'z'
                || character == '_' || character == '-' || character == '.' || character == '+';
    }

    private void expect(char expected) throws CommandSyntaxException {
        this.skipWhitespace();
        if (!this.canRead() || this.peek() != expected) {
            throw this.error("Expected '" + expected + "'");
        }
        this.cursor++;
    }

    private void checkDepth(int depth) throws CommandSyntaxException {
        if (depth > MAX_DEPTH) {
            throw this.error("Tag nested deeper than " + MAX_DEPTH);
        }
    }

    private void skipWhitespace() {
        while (this.canRead() && Character.isWhitespace(this.peek())) {
            this.cursor++;
        }
    }

    private boolean canRead() {
        return this.cursor < this.input.length();
    }

    private char peek() {
        return this.input.charAt(this.cursor);
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + this.cursor + ": " + this.input);
    }
}
