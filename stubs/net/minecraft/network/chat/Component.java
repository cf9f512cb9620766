// Plain stand-in for Minecraft's Component, which is not served here.
package net.minecraft.network.chat;

import java.util.List;

import net.minecraft.util.FormattedCharSequence;

/**
 * Chat text: literal text or a translation key with arguments, followed by sibling components.
 */
public interface Component {
    /**
     * The plain text of this component and its siblings. With no language loaded, a translatable
     * component reads as its key.
     */
    String getString();

    List<Component> getSiblings();

    /**
     * A copy with the same content, style and siblings, which may be changed on its own.
     */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return MutableComponent.literal(text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.translatable(key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    /**
     * The text as drawn, in visual order.
     */
    default FormattedCharSequence getVisualOrderText() {
        return new FormattedCharSequence(this.getString());
    }
}
