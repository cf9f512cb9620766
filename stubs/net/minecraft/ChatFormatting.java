// Plain stand-in for Minecraft's ChatFormatting, which is not served here.
package net.minecraft;

import java.util.Locale;

/**
 * Sixteen colours, five text formats and RESET, which clears all of them.
 */
public enum ChatFormatting {
    BLACK(true),
    DARK_BLUE(true),
    DARK_GREEN(true),
    DARK_AQUA(true),
    DARK_RED(true),
    DARK_PURPLE(true),
    GOLD(true),
    GRAY(true),
    DARK_GRAY(true),
    BLUE(true),
    GREEN(true),
    AQUA(true),
    RED(true),
    LIGHT_PURPLE(true),
    YELLOW(true),
    WHITE(true),
    OBFUSCATED(false),
    BOLD(false),
    STRIKETHROUGH(false),
    UNDERLINE(false),
    ITALIC(false),
    RESET(false);

    private final boolean isColor;

    ChatFormatting(boolean isColor) {
        this.isColor = isColor;
    }

    public boolean isColor() {
        return this.isColor;
    }

    public boolean isFormat() {
        return !this.isColor && this != RESET;
    }

    public String getName() {
        return this.name().toLowerCase(Locale.ROOT);
    }

    /**
     * Null when no formatting has that name.
     */
    public static ChatFormatting getByName(String name) {
        // Only an exact name matches here; Minecraft ignores case, so "Red" gives RED there but
        // null here.
        for (ChatFormatting formatting : values()) {
            if (formatting.getName().equals(name)) {
                return formatting;
            }
        }
        return null;
    }
}
