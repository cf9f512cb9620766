// Plain stand-in for Minecraft's MultiLineEditBox, which is not served here.
package net.minecraft.client.gui.components;

import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A text area. While focused, typed characters go at the end, Enter starts a new line and
 * Backspace takes the last character off. It shows its text, or its placeholder while empty.
 */
public class MultiLineEditBox extends AbstractWidget {
    private final Font font;
    private final Component placeholder;
    private String value = "";

    private MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = Objects.requireNonNull(font, "font");
        this.placeholder = placeholder;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = Objects.requireNonNull(value, "value");
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.visible || !this.isFocused()) {
            return false;
        }
        // Typed text always goes at the end in this stub, unlike Minecraft, where it goes in at
        // the cursor.
        this.value += Character.toString(event.codepoint());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.visible || !this.isFocused()) {
            return false;
        }
        if (event.key() == GLFW.GLFW_KEY_ENTER) {
            this.value += "\n";
            return true;
        }
        // Only Enter and Backspace are handled here; Minecraft's text area also moves the cursor,
        // deletes forward, and selects, copies, cuts and pastes with shortcuts.
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (!this.value.isEmpty()) {
                this.value = this.value.substring(0, this.value.length() - 1);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Component shown = this.value.isEmpty() && this.placeholder != null ? this.placeholder : Component.literal(this.value);
        guiGraphics.textWithWordWrap(this.font, shown, this.getX() + 4, this.getY() + 4, this.getWidth() - 8, 0xFFE0E0E0);
    }

    public static final class Builder {
        private int x;
        private int y;
        private Component placeholder;

        private Builder() {
        }

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setPlaceholder(Component placeholder) {
            this.placeholder = placeholder;
            return this;
        }

        public MultiLineEditBox build(Font font, int width, int height, Component message) {
            return new MultiLineEditBox(font, this.x, this.y, width, height, this.placeholder, message);
        }
    }
}
