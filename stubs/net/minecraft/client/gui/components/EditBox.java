// Plain stand-in for Minecraft's EditBox, which is not served here.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

/**
 * A one-line text field. While focused and editable, typed characters go at the end and Backspace
 * takes the last one off; every change of the value is reported to the responder. It shows its
 * value, or its hint while empty.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private final List<BiFunction<String, Integer, FormattedCharSequence>> formatters = new ArrayList<>();
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = Objects.requireNonNull(font, "font");
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Text past the maximum length is cut off.
     */
    public void setValue(String value) {
        String limited = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        if (!limited.equals(this.value)) {
            this.value = limited;
            if (this.responder != null) {
                this.responder.accept(limited);
            }
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        this.setValue(this.value);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    /**
     * Formatters turn the value (and the cursor position) into the text shown.
     */
    public void addFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) {
        this.formatters.add(Objects.requireNonNull(formatter, "formatter"));
    }

    public boolean canConsumeInput() {
        return this.visible && this.isFocused() && this.editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.canConsumeInput()) {
            return false;
        }
        // Characters always go at the end here, with no check that they are allowed, unlike
        // Minecraft, where they go in at the cursor, replace any selection and disallowed
        // characters are dropped.
        this.setValue(this.value + Character.toString(event.codepoint()));
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Backspace is handled in this stub; Minecraft's edit box also moves the cursor with
        // the arrows, Home and End, deletes forward, and selects, copies, cuts and pastes with
        // shortcuts.
        if (!this.canConsumeInput() || event.key() != GLFW.GLFW_KEY_BACKSPACE) {
            return false;
        }
        if (!this.value.isEmpty()) {
            this.setValue(this.value.substring(0, this.value.length() - 1));
        }
        return true;
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (this.value.isEmpty() && this.hint != null && !this.isFocused()) {
            guiGraphics.text(this.font, this.hint, this.getX() + 4, this.getY() + (this.getHeight() - 8) / 2, 0xFF707070, false);
            return;
        }
        String shown = this.value;
        for (BiFunction<String, Integer, FormattedCharSequence> formatter : this.formatters) {
            shown = formatter.apply(shown, this.value.length()).text();
        }
        guiGraphics.text(this.font, shown, this.getX() + 4, this.getY() + (this.getHeight() - 8) / 2, 0xFFE0E0E0, false);
    }
}
