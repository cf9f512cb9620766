// Plain stand-in for Minecraft's ConfirmScreen, which is not served here.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Asks a yes/no question; each button hands its answer to the callback, which decides what opens
 * next. Escape answers no.
 */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = Objects.requireNonNull(callback, "callback");
        this.message = Objects.requireNonNull(message, "message");
        this.yesButton = Objects.requireNonNull(yesButton, "yesButton");
        this.noButton = Objects.requireNonNull(noButton, "noButton");
    }

    @Override
    protected void init() {
        this.addRenderableWidget(Button.builder(this.yesButton, button -> this.callback.accept(true))
                .bounds(this.width / 2 - 155, this.height / 6 + 96, 150, 20)
                .build());
        this.addRenderableWidget(Button.builder(this.noButton, button -> this.callback.accept(false))
                .bounds(this.width / 2 + 5, this.height / 6 + 96, 150, 20)
                .build());
    }

    @Override
    public void onClose() {
        this.callback.accept(false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 70, 0xFFFFFFFF);
        // The message is drawn as one line here, unlike Minecraft, which wraps it to fit the
        // screen's width.
        guiGraphics.centeredText(this.font, this.message, this.width / 2, 90, 0xFFFFFFFF);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }
}
