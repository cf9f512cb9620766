// Plain stand-in for Minecraft's MutableComponent, which is not served here.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.minecraft.ChatFormatting;

public final class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private final List<Object> args;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting color;
    private final Set<ChatFormatting> formats = EnumSet.noneOf(ChatFormatting.class);

    private MutableComponent(String text, String translationKey, List<Object> args) {
        this.text = text;
        this.translationKey = translationKey;
        this.args = args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(Objects.requireNonNull(text, "text"), null, List.of());
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, Objects.requireNonNull(key, "key"), List.of(args));
    }

    public MutableComponent append(Component sibling) {
        this.siblings.add(Objects.requireNonNull(sibling, "sibling"));
        return this;
    }

    public MutableComponent append(String text) {
        return this.append(Component.literal(text));
    }

    /**
     * A colour replaces the colour set before; RESET clears colour and formats.
     */
    public MutableComponent withStyle(ChatFormatting... formattings) {
        for (ChatFormatting formatting : formattings) {
            if (formatting == ChatFormatting.RESET) {
                this.color = null;
                this.formats.clear();
            } else if (formatting.isColor()) {
                this.color = formatting;
            } else {
                this.formats.add(formatting);
            }
        }
        return this;
    }

    /**
     * Null for a translatable component.
     */
    String text() {
        return this.text;
    }

    /**
     * Null for a literal component.
     */
    String translationKey() {
        return this.translationKey;
    }

    List<Object> args() {
        return this.args;
    }

    ChatFormatting color() {
        return this.color;
    }

    Set<ChatFormatting> formats() {
        return Collections.unmodifiableSet(this.formats);
    }

    boolean isPlainText() {
        return this.text != null && this.siblings.isEmpty() && this.color == null && this.formats.isEmpty();
    }

    @Override
    public String getString() {
        StringBuilder builder = new StringBuilder(this.text != null ? this.text : this.translationKey);
        this.siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }

    @Override
    public List<Component> getSiblings() {
        // This is a read-only view here; the game's MutableComponent hands back its own sibling
        // list, which callers may add to.
        return Collections.unmodifiableList(this.siblings);
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(this.text, this.translationKey, this.args);
        // Each sibling is copied deeply here; the game's copy puts the same sibling objects into a
        // new list.
        this.siblings.forEach(sibling -> copy.siblings.add(sibling.copy()));
        copy.color = this.color;
        copy.formats.addAll(this.formats);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof MutableComponent component
                && Objects.equals(this.text, component.text)
                && Objects.equals(this.translationKey, component.translationKey)
                && this.args.equals(component.args)
                && this.siblings.equals(component.siblings)
                && this.color == component.color
                && this.formats.equals(component.formats);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.text, this.translationKey, this.args, this.siblings, this.color, this.formats);
    }

    @Override
    public String toString() {
        return (this.text != null ? "literal{" + this.text + "}" : "translation{key='" + this.translationKey + "', args=" + this.args + "}")
                + (this.siblings.isEmpty() ? "" : ", siblings=" + this.siblings);
    }
}
