// Plain stand-in for Minecraft's AbstractSliderButton, which is not served here.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A slider holding a value from 0 to 1. A click or a drag sets the value from where the cursor is
 * along it, then the subclass updates the message and applies the value.
 */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    @Override
    protected void onClick(MouseButtonEvent event, boolean doubleClick) {
        this.setValueFromMouse(event.x());
    }

    /**
     * Any button drags here; Minecraft moves the slider only with the left button, and also with
     * arrow keys.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        this.setValueFromMouse(event.x());
        return true;
    }

    private void setValueFromMouse(double mouseX) {
        double newValue = Math.max(0.0D, Math.min(1.0D, (mouseX - (this.getX() + 4)) / (double) (this.getWidth() - 8)));
        if (newValue != this.value) {
            this.value = newValue;
            this.applyValue();
        }
        this.updateMessage();
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.centeredText(Minecraft.getInstance().font, this.getMessage(), this.getX() + this.getWidth() / 2, this.getY() + (this.getHeight() - 8) / 2, 0xFFFFFFFF);
    }
}
