// Plain stand-in for Minecraft's Font, which is not served here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A fixed-width font: every character is 6 pixels wide and a line is 9 pixels high. Wrapping
 * breaks lines at spaces, and inside a word only when the word alone is too wide.
 */
public class Font {
    private static final int CHARACTER_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
    }

    public int width(Component text) {
        return this.width(text.getString());
    }

    /**
     * The longest start of the text no wider than maxWidth.
     */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int characters = Math.max(0, maxWidth) / CHARACTER_WIDTH;
        if (text.codePointCount(0, text.length()) <= characters) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, characters));
    }

    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Styles are dropped: lines are built from getString, unlike Minecraft's styled lines.
        for (String line : this.wrap(text.getString(), maxWidth)) {
            lines.add(new FormattedCharSequence(line));
        }
        return lines;
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return this.wrap(text.getString(), maxWidth).size() * this.lineHeight;
    }

    private List<String> wrap(String text, int maxWidth) {
        int lineCharacters = Math.max(1, maxWidth / CHARACTER_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + 1 + word.length() > lineCharacters) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (word.length() > lineCharacters) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, lineCharacters));
                    word = word.substring(lineCharacters);
                }
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
