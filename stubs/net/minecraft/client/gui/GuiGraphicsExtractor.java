// Plain stand-in for Minecraft's GuiGraphicsExtractor, which is not served here.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * What a screen asks to draw for one frame. Nothing is drawn: the text (tooltips included) and the
 * item stacks with their 16 x 16 places are kept in drawing order, so a host can print what the
 * screen shows.
 */
public class GuiGraphicsExtractor {
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<String> drawnText = new ArrayList<>();
    private final List<DrawnItem> drawnItems = new ArrayList<>();

    public List<String> drawnText() {
        return List.copyOf(this.drawnText);
    }

    public List<DrawnItem> drawnItems() {
        return List.copyOf(this.drawnItems);
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /**
     * Returns the x just past the text.
     */
    public int text(Font font, String text, int x, int y, int color, boolean dropShadow) {
        if (!text.isEmpty()) {
            this.drawnText.add(text);
        }
        return x + font.width(text);
    }

    public int text(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return this.text(font, text.getString(), x, y, color, dropShadow);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int color) {
        this.text(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            this.text(font, line.text(), x, y, color, false);
            y += font.lineHeight;
        }
    }

    public void setTooltipForNextFrame(Font font, Component text, int x, int y) {
        // Every tooltip call is kept here; Minecraft shows one tooltip per frame.
        this.drawnText.add(text.getString());
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        lines.forEach(line -> this.drawnText.add(line.text()));
    }

    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        // Only the hover name is kept; Minecraft's item tooltip also lists the stack's other
        // lines.
        this.drawnText.add(stack.getHoverName().getString());
    }

    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        lines.forEach(line -> this.drawnText.add(line.getString()));
    }

    public void item(ItemStack stack, int x, int y) {
        this.drawnItems.add(new DrawnItem(stack.copy(), x, y));
    }

    /**
     * The count and damage bar over an item drawn before; they add nothing to keep.
     */
    public void itemDecorations(Font font, ItemStack stack, int x, int y) {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void outline(int x, int y, int width, int height, int color) {
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public record DrawnItem(ItemStack stack, int x, int y) {
    }
}
