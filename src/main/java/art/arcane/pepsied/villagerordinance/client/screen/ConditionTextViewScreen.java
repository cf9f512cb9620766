/*
 * Shows the condition model as editable text and lets the user copy it, parse it back into the
 * model, or go back to the parent editor. Each init fills the text box from
 * ConditionTextFormatter.formatExploded. Apply runs ConditionTextParser over the box contents.
 * Only a successful parse replaces the shared model in place and reopens the parent. A failed
 * parse leaves the model untouched and keeps the screen open, with the parser's message drawn in
 * red above the buttons. Done and closing both reopen the parent without parsing.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionTextFormatter;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionTextParser;

import java.util.Objects;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ConditionTextViewScreen extends Screen {
    /**
     * The model is shared with the parent editor and changed in place through replaceWith; the
     * reference itself never changes.
     */
    private final ConditionEditorScreen parent;
    private final ConditionEditorModel model;
    private final String profileName;
    private MultiLineEditBox textBox;
    /**
     * An empty component means no error. extractRenderState draws it only when its text is
     * non-blank, and a successful apply resets it.
     */
    private Component parseError = Component.empty();

    public ConditionTextViewScreen(ConditionEditorScreen parent, ConditionEditorModel model, String profileName) {
        super(Component.translatable("screen.villager_ordinance.text_view"));
        this.parent = Objects.requireNonNull(parent, "parent");
        this.model = Objects.requireNonNull(model, "model");
        // A null profile name becomes an empty string, which the title area then shows as "Current
        // Profile".
        this.profileName = Objects.requireNonNullElse(profileName, "");
    }

    @Override
    protected void init() {
        int left = 28;
        int top = 52;
        int right = this.width - 28;
        int bottomButtonsY = this.height - 30;
        int errorY = bottomButtonsY - 26;
        // The box fills the space between its top and the error line, less a 12-pixel margin, but
        // is never shorter than 120 pixels. For a 300-pixel-high screen the buttons sit at 270 and
        // the error line at 244, so the box is 244 - 52 - 12 = 180 tall.
        int textHeight = Math.max(120, errorY - top - 12);
        int buttonWidth = 104;
        int buttonGap = 8;
        int centerX = this.width / 2;

        this.textBox = this.addRenderableWidget(MultiLineEditBox.builder()
                .setX(left)
                .setY(top)
                .setPlaceholder(Component.empty())
                .build(this.font, right - left, textHeight, Component.translatable("screen.villager_ordinance.text_view")));
        // Every init refills the box from the model, so any edits that were not applied are
        // replaced by the model's current text.
        this.textBox.setValue(ConditionTextFormatter.formatExploded(this.model));
        this.setInitialFocus(this.textBox);
        this.setFocused(this.textBox);

        // The three 104-wide buttons with 8-pixel gaps span 328 pixels centred on the screen: Copy
        // starts at centerX - 164, Apply at centerX - 52 and Done at centerX + 60.
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.villager_ordinance.copy_all"),
                button -> {
                    if (this.minecraft != null) {
                        this.minecraft.keyboardHandler.setClipboard(this.textBox.getValue());
                    }
                }).bounds(centerX - ((buttonWidth * 3) + (buttonGap * 2)) / 2, bottomButtonsY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.villager_ordinance.apply_text"),
                button -> this.applyText()).bounds(centerX - (buttonWidth / 2), bottomButtonsY, buttonWidth, 20).build());
        this.addRenderableWidget(Button.builder(
                Component.translatable("screen.villager_ordinance.done"),
                button -> this.onClose()).bounds(centerX + (buttonWidth / 2) + buttonGap, bottomButtonsY, buttonWidth, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEAF4F6);
        guiGraphics.centeredText(
                this.font,
                Component.literal(this.profileName.isBlank() ? "Current Profile" : this.profileName),
                this.width / 2,
                24,
                0xFFF7C65D);
        guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.text_view_hint"),
                28,
                34,
                this.width - 56,
                0xFF9EB1BC);
        // The error is drawn at height - 56, which is the errorY row that init reserves between
        // the text box and the buttons.
        if (!this.parseError.getString().isBlank()) {
            guiGraphics.textWithWordWrap(this.font, this.parseError, 28, this.height - 56, this.width - 56, 0xFFFF7D7D);
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        this.parent.reopenFromChild();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first. If one handled it while the pointer is over the text box,
        // focus is moved to the box explicitly.
        if (super.mouseClicked(event, doubleClick)) {
            if (this.textBox != null && this.textBox.isMouseOver(event.x(), event.y())) {
                this.setFocused(this.textBox);
            }
            return true;
        }
        // Otherwise the text box is offered the click directly and takes focus if it accepts it.
        if (this.textBox != null
                && this.textBox.isMouseOver(event.x(), event.y())
                && this.textBox.mouseClicked(event, doubleClick)) {
            this.setFocused(this.textBox);
            return true;
        }
        return false;
    }

    private void applyText() {
        try {
            // Parsing builds a separate model first, so a ParseException is thrown before the
            // shared model is touched.
            ConditionEditorModel parsed = ConditionTextParser.parse(this.textBox.getValue());
            this.model.replaceWith(parsed);
            this.parseError = Component.empty();
            this.parent.reopenFromChild();
        } catch (ConditionTextParser.ParseException exception) {
            this.parseError = Component.literal(exception.getMessage());
        }
    }
}
