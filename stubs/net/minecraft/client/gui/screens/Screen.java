// Plain stand-in for Minecraft's Screen, which is not served here.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/**
 * A screen and the widgets it added. Clicks go to the first widget that takes them, which gets the
 * focus; keys and characters go to the focused widget, and Escape closes the screen; scrolls go to
 * the widget under the cursor. Drawing it draws its widgets.
 */
public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    private AbstractWidget focused;
    private boolean dragging;

    protected Screen(Component title) {
        this.title = Objects.requireNonNull(title, "title");
    }

    public Component getTitle() {
        return this.title;
    }

    /**
     * Lays the screen out for the window: its widgets are built anew.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        this.rebuildWidgets();
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        this.widgets.clear();
        this.setFocused(null);
        this.init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        this.widgets.add(Objects.requireNonNull(widget, "widget"));
        return widget;
    }

    public List<AbstractWidget> children() {
        return List.copyOf(this.widgets);
    }

    public void setFocused(AbstractWidget widget) {
        if (this.focused != null) {
            this.focused.setFocused(false);
        }
        this.focused = widget;
        if (widget != null) {
            widget.setFocused(true);
        }
    }

    protected void setInitialFocus(AbstractWidget widget) {
        this.setFocused(widget);
    }

    public void tick() {
    }

    /**
     * Another screen took this one's place, or it was closed.
     */
    public void removed() {
    }

    public void onClose() {
        this.minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : this.widgets) {
            widget.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractWidget widget : List.copyOf(this.widgets)) {
            if (widget.mouseClicked(event, doubleClick)) {
                this.setFocused(widget);
                this.dragging = event.button() == 0;
                return true;
            }
        }
        return false;
    }

    public boolean mouseReleased(MouseButtonEvent event) {
        boolean wasDragging = this.dragging;
        this.dragging = false;
        return wasDragging && this.focused != null && this.focused.mouseReleased(event);
    }

    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return this.dragging && this.focused != null && this.focused.mouseDragged(event, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        for (AbstractWidget widget : List.copyOf(this.widgets)) {
            if (widget.isMouseOver(mouseX, mouseY) && widget.mouseScrolled(mouseX, mouseY, horizontalAmount, verticalAmount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Escape always closes the screen here and no key moves the focus, unlike Minecraft, where
     * Escape closes only when shouldCloseOnEsc allows it and Tab and the arrow keys move the focus
     * between widgets.
     */
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            this.onClose();
            return true;
        }
        return this.focused != null && this.focused.keyPressed(event);
    }

    /**
     * Key releases reach no widget in this stub, unlike Minecraft, which passes them to the
     * focused widget.
     */
    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(CharacterEvent event) {
        return this.focused != null && this.focused.charTyped(event);
    }
}
