/*
 * Shows the field filters of one condition, found in the model by a path of indices, and lets the
 * user toggle, reorder, remove, add or open each filter for editing. init places a row of Cancel,
 * Add field and Done buttons, positions the list below it, and creates row buttons only for
 * filters inside the current scroll window. extractRenderState draws the headers and row text with
 * the same column layout and scroll offset, so both must agree. Each change rebuilds the widgets
 * so that button callbacks hold current indices, and Cancel and Done both return to the parent
 * through onClose.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEntryState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionFilterState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class ConditionEntryEditScreen extends Screen {
    /**
     * Vertical step between rows; it is also the unit for counting visible rows and for placing
     * the scroll-down button one row below scroll-up.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int LIST_HEADER_GAP = 18;
    private static final int LIST_START_GAP = 14;
    /**
     * Space kept at the bottom for the hint text; footerHintY is the screen height minus this.
     */
    private static final int FOOTER_HINT_HEIGHT = 56;
    private static final int FOOTER_GAP = 12;
    private final ConditionEditorScreen parent;
    private final ConditionEditorModel model;
    private final List<Integer> conditionPath;
    private final ConditionEntryState condition;
    /**
     * Index of the first filter shown; it is clamped to 0..maxScrollOffset in init, in both scroll
     * handlers and after a removal.
     */
    private int scrollOffset;
    /**
     * Starting values only; init replaces both from the bottom of the action row before anything
     * uses them.
     */
    private int listHeaderY = 58;
    private int listStartY = 76;

    /**
     * Column x positions and widths from listLayout, shared by widget creation in init and text
     * drawing in extractRenderState so buttons line up with their headers.
     */
    private record ListLayout(
        int rowNumberX,
        int summaryX,
        int summaryWidth,
        int toggleX,
        int toggleWidth,
        int upX,
        int moveWidth,
        int downX,
        int editX,
        int editWidth,
        int removeX,
        int removeWidth
    ) {
    }

    public ConditionEntryEditScreen(ConditionEditorScreen parent, ConditionEditorModel model, List<Integer> conditionPath) {
        // The label is built by a static helper because the super call must run before any field
        // is assigned.
        super(Component.translatable("screen.villager_ordinance.edit_condition", conditionPathLabel(conditionPath)));
        this.parent = parent;
        this.model = model;
        // List.copyOf gives an unmodifiable list, so later changes to the caller's list cannot
        // change which condition this screen addresses.
        this.conditionPath = List.copyOf(new ArrayList<>(conditionPath));
        // The condition is resolved once; every button on this screen changes this same object
        // directly.
        this.condition = model.conditionByPath(this.conditionPath);
    }

    @Override
    protected void init() {
        int top = 36;
        int margin = ResponsiveScreenLayout.margin(this.width);
        int gap = ResponsiveScreenLayout.gap(this.width);
        int buttonHeight = 20;
        int scrollButtonWidth = 28;
        ResponsiveScreenLayout.WrappedRowLayout actionLayout = ResponsiveScreenLayout.wrapRow(
            margin,
            this.width - margin,
            top,
            buttonHeight,
            gap,
            6,
            96,
            124,
            96
        );
        // The list goes below however tall the action row turns out: header 18 px under its
        // bottom, first row 14 px under the header.
        int bottomActionY = actionLayout.bottomY();
        this.listHeaderY = bottomActionY + LIST_HEADER_GAP;
        this.listStartY = this.listHeaderY + LIST_START_GAP;
        // Computed after listStartY is updated, because the scroll reserve inside listLayout
        // depends on visibleRowCount, which reads listStartY.
        ListLayout layout = listLayout();

        ResponsiveScreenLayout.ButtonBounds cancelBounds = actionLayout.at(0);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.cancel"), button -> {
            this.onClose();
        }).bounds(cancelBounds.x(), cancelBounds.y(), cancelBounds.width(), cancelBounds.height()).build());

        ResponsiveScreenLayout.ButtonBounds addFieldBounds = actionLayout.at(1);
        ResponsiveScreenLayout.ButtonBounds doneBounds = actionLayout.at(2);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.done"), button -> {
            this.onClose();
        }).bounds(doneBounds.x(), doneBounds.y(), doneBounds.width(), doneBounds.height()).build());

        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.add_field"), button -> {
            this.condition.addFilter();
            // Adding first raises filterCount, so maxScrollOffset already counts the new filter
            // and the list is scrolled to its end when this screen is shown again; filterCount() -
            // 1 is the new filter's index.
            this.scrollOffset = this.maxScrollOffset();
            this.openFieldEditor(this.condition.filterCount() - 1);
        }).bounds(addFieldBounds.x(), addFieldBounds.y(), addFieldBounds.width(), addFieldBounds.height()).build());

        // The filter count or window size may have changed since the offset was last set, so it is
        // pulled back into range before rows are built.
        this.scrollOffset = Math.min(this.scrollOffset, this.maxScrollOffset());
        int rowY = this.listStartY();
        int visibleRows = this.visibleRowCount();
        // With offset 3, four visible rows and five filters, rows for indices 3 and 4 are created
        // and the loop stops at index 5.
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int fieldIndex = this.scrollOffset + visibleIndex;
            if (fieldIndex >= this.condition.filterCount()) {
                break;
            }
            this.addFieldRow(fieldIndex, rowY, layout);
            rowY += ROW_HEIGHT;
        }

        // Scroll buttons appear only when the filters overflow; listLayout reserves 40 px on the
        // right in the same case, which holds the 28 px buttons.
        if (this.condition.filterCount() > visibleRows) {
            Button scrollUp = this.addRenderableWidget(Button.builder(Component.literal("^"), button -> {
                this.scrollOffset = Math.max(0, this.scrollOffset - 1);
                this.rebuildWidgets();
            }).bounds(this.width - margin - scrollButtonWidth, this.listStartY(), scrollButtonWidth, 20).build());
            // Disabled at the top so the button cannot leave the offset unchanged and still
            // trigger a rebuild.
            scrollUp.active = this.scrollOffset > 0;
            Button scrollDown = this.addRenderableWidget(Button.builder(Component.literal("v"), button -> {
                this.scrollOffset = Math.min(this.maxScrollOffset(), this.scrollOffset + 1);
                this.rebuildWidgets();
            }).bounds(this.width - margin - scrollButtonWidth, this.listStartY() + ROW_HEIGHT, scrollButtonWidth, 20).build());
            scrollDown.active = this.scrollOffset < this.maxScrollOffset();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        ListLayout layout = listLayout();
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEAF4F6);
        guiGraphics.centeredText(
            this.font,
            Component.literal("Condition " + conditionPathLabel(this.conditionPath) + " · " + this.condition.summary()),
            this.width / 2,
            22,
            0xFFF7C65D
        );
        guiGraphics.text(this.font, Component.literal("#"), layout.rowNumberX(), this.listHeaderY, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal("Field"), layout.summaryX(), this.listHeaderY, 0xFF9EB1BC, false);
        drawCenteredHeader(guiGraphics, "Use", layout.toggleX(), layout.toggleWidth(), this.listHeaderY);
        drawCenteredHeader(guiGraphics, "Up", layout.upX(), layout.moveWidth(), this.listHeaderY);
        drawCenteredHeader(guiGraphics, "Dn", layout.downX(), layout.moveWidth(), this.listHeaderY);
        drawCenteredHeader(guiGraphics, "Edit", layout.editX(), layout.editWidth(), this.listHeaderY);
        drawCenteredHeader(guiGraphics, "Del", layout.removeX(), layout.removeWidth(), this.listHeaderY);

        int rowY = this.listStartY();
        int visibleRows = this.visibleRowCount();
        // An empty condition shows a message where the first row would be instead of any rows.
        if (this.condition.filterCount() == 0) {
            guiGraphics.centeredText(this.font, Component.translatable("screen.villager_ordinance.no_fields"), this.width / 2, rowY + 10, 0xFFEAF4F6);
        } else {
            for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
                int fieldIndex = this.scrollOffset + visibleIndex;
                if (fieldIndex >= this.condition.filterCount()) {
                    break;
                }
                this.drawRow(guiGraphics, fieldIndex, rowY, layout);
                rowY += ROW_HEIGHT;
            }
        }

        // The hint wraps in the width between 40 px side paddings, starting at footerHintY.
        guiGraphics.textWithWordWrap(
            this.font,
            Component.translatable("screen.villager_ordinance.condition_fields_hint"),
            40,
            this.footerHintY(),
            this.width - 80,
            0xFF9EB1BC
        );
        // Called last so buttons are drawn over the background and text drawn above.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Does not call super; closing always shows the parent screen again through its reopen
        // method.
        this.parent.reopenFromChild();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // When every filter already fits there is nothing to scroll, so the event goes to the
        // default handler with the horizontal amount zeroed.
        if (this.condition.filterCount() <= this.visibleRowCount()) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }

        // A positive vertical amount (wheel up) gives -1 and moves toward the top; a zero amount
        // gives 0, leaves the offset unchanged and falls through.
        int direction = (int) -Math.signum(verticalAmount);
        int nextOffset = Math.max(0, Math.min(this.maxScrollOffset(), this.scrollOffset + direction));
        if (nextOffset != this.scrollOffset) {
            this.scrollOffset = nextOffset;
            this.rebuildWidgets();
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
    }

    /**
     * Rebuilds first so labels, enabled states and row count reflect changes made while another
     * screen was shown, then makes this screen current again.
     */
    void reopenFromChild() {
        this.rebuildWidgets();
        this.minecraft.setScreen(this);
    }

    private void addFieldRow(int fieldIndex, int y, ListLayout layout) {
        // Each callback captures fieldIndex, which is only valid for this layout; every action
        // that changes the filters rebuilds the widgets so indices are reassigned.
        ConditionFilterState filter = this.condition.filter(fieldIndex);
        this.addRenderableWidget(Button.builder(Component.literal(filter.enabled() ? "On" : "Off"), button -> {
            filter.toggleEnabled();
            this.rebuildWidgets();
        }).bounds(layout.toggleX(), y, layout.toggleWidth(), 20).build());

        Button moveUp = this.addRenderableWidget(Button.builder(Component.literal("Up"), button -> {
            this.condition.moveFilterUp(fieldIndex);
            this.rebuildWidgets();
        }).bounds(layout.upX(), y, layout.moveWidth(), 20).build());
        // The condition decides whether a move is possible, which covers the first and last
        // filters.
        moveUp.active = this.condition.canMoveFilterUp(fieldIndex);

        Button moveDown = this.addRenderableWidget(Button.builder(Component.literal("Dn"), button -> {
            this.condition.moveFilterDown(fieldIndex);
            this.rebuildWidgets();
        }).bounds(layout.downX(), y, layout.moveWidth(), 20).build());
        moveDown.active = this.condition.canMoveFilterDown(fieldIndex);

        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.edit"), button -> {
            this.openFieldEditor(fieldIndex);
        }).bounds(layout.editX(), y, layout.editWidth(), 20).build());

        this.addRenderableWidget(Button.builder(Component.literal("X"), button -> {
            this.condition.removeFilter(fieldIndex);
            // Removing lowers maxScrollOffset: with six filters, four visible rows and offset 2,
            // one removal leaves a maximum of 1, so the offset drops to 1.
            this.scrollOffset = Math.min(this.scrollOffset, this.maxScrollOffset());
            this.rebuildWidgets();
        }).bounds(layout.removeX(), y, layout.removeWidth(), 20).build());
    }

    private void openFieldEditor(int fieldIndex) {
        this.minecraft.setScreen(new ConditionFilterEditScreen(this, this.condition, fieldIndex));
    }

    private void drawRow(GuiGraphicsExtractor guiGraphics, int fieldIndex, int y, ListLayout layout) {
        ConditionFilterState filter = this.condition.filter(fieldIndex);
        // Disabled filters are drawn in the dimmer header colour.
        int textColor = filter.enabled() ? 0xFFEAF4F6 : 0xFF9EB1BC;
        // Row numbers are 1-based for display while fieldIndex stays 0-based.
        guiGraphics.text(this.font, Component.literal(Integer.toString(fieldIndex + 1)), layout.rowNumberX(), y + 6, 0xFF9EB1BC, false);
        guiGraphics.text(
            this.font,
            Component.literal(this.trimToWidth(filter.summary(), layout.summaryWidth())),
            layout.summaryX(),
            y + 6,
            textColor,
            false
        );
    }

    /**
     * Keeps characters one by one until adding the next would exceed maxWidth minus the ellipsis
     * width, then appends "..."; if maxWidth is narrower than the ellipsis, allowedWidth is 0 and
     * only "..." is returned.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }

        String ellipsis = "...";
        int allowedWidth = Math.max(0, maxWidth - this.font.width(ellipsis));
        StringBuilder builder = new StringBuilder();
        for (char character : text.toCharArray()) {
            if (this.font.width(builder.toString() + character) > allowedWidth) {
                break;
            }

            builder.append(character);
        }

        return builder + ellipsis;
    }

    /**
     * Integer division drops a partial row, and at least one row is always allowed: height 240
     * gives footerHintY 184, and with listStartY 100 that is (184 - 12 - 100) / 24 = 3 rows.
     */
    private int visibleRowCount() {
        int availableHeight = this.footerHintY() - FOOTER_GAP - this.listStartY();
        return Math.max(1, availableHeight / ROW_HEIGHT);
    }

    private int maxScrollOffset() {
        // Zero whenever all filters fit, which keeps the offset at 0.
        return Math.max(0, this.condition.filterCount() - this.visibleRowCount());
    }

    private int listStartY() {
        return this.listStartY;
    }

    private int footerHintY() {
        return this.height - FOOTER_HINT_HEIGHT;
    }

    private ListLayout listLayout() {
        int margin = ResponsiveScreenLayout.margin(this.width);
        // Screens narrower than 560 px use smaller gaps and button widths.
        int gap = this.width < 560 ? 4 : 6;
        int scrollReserve = this.condition.filterCount() > this.visibleRowCount() ? 40 : 0;
        int right = this.width - margin - scrollReserve;
        int rowNumberX = margin;
        int summaryX = rowNumberX + 26;
        int toggleWidth = this.width < 560 ? 42 : 46;
        int moveWidth = this.width < 560 ? 30 : 32;
        int editWidth = this.width < 560 ? 46 : 52;
        int removeWidth = this.width < 560 ? 30 : 32;
        // Five buttons with four gaps between them; at 560 px or wider this is 46 + 2 * 32 + 52 +
        // 32 + 4 * 6 = 218.
        int actionsWidth = toggleWidth + (moveWidth * 2) + editWidth + removeWidth + (gap * 4);
        // The summary column never shrinks below 90 px, so on very narrow screens the action
        // columns can reach past the right margin; 10 px separate it from the toggle column.
        int summaryWidth = Math.max(90, right - summaryX - 10 - actionsWidth);
        int toggleX = summaryX + summaryWidth + 10;
        int upX = toggleX + toggleWidth + gap;
        int downX = upX + moveWidth + gap;
        int editX = downX + moveWidth + gap;
        int removeX = editX + editWidth + gap;
        return new ListLayout(
            rowNumberX,
            summaryX,
            summaryWidth,
            toggleX,
            toggleWidth,
            upX,
            moveWidth,
            downX,
            editX,
            editWidth,
            removeX,
            removeWidth
        );
    }

    private void drawCenteredHeader(GuiGraphicsExtractor guiGraphics, String text, int x, int width, int y) {
        // Centres the header over its column; text wider than the column starts at the column's
        // left edge instead of a negative offset.
        int headerX = x + Math.max(0, (width - this.font.width(text)) / 2);
        guiGraphics.text(this.font, Component.literal(text), headerX, y, 0xFF9EB1BC, false);
    }

    /**
     * Turns a zero-based path into a 1-based dotted label, so [0, 2] becomes "1.3"; an empty path
     * gives an empty string.
     */
    private static String conditionPathLabel(List<Integer> conditionPath) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < conditionPath.size(); index++) {
            if (index > 0) {
                builder.append('.');
            }

            builder.append(conditionPath.get(index) + 1);
        }

        return builder.toString();
    }
}
