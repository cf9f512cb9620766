/*
 * Edits a nested tree of conditions, in which groups hold conditions and subgroups, by showing one
 * group at a time as a scrollable list with toolbar actions and per-row On/Off, Up, Dn, Open and X
 * buttons. currentGroupPath holds child indexes from the root group to the group on show, and
 * currentGroup() looks that group up again in the model on every call. Each action changes the
 * model or the path and then calls rebuildWidgets, which reruns init to recompute the layout and
 * recreate every button. Child screens get this screen as parent and can come back through
 * reopenFromChild. Applying, and onClose, write the model into the active profile and hand copies
 * to applyHandler before returning to the parent.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorNodeState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionGroupState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileCollection;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The list and scroll math all read from the layout fields that init sets, so init must run before
 * rendering or scrolling.
 */
public final class ConditionEditorScreen extends Screen {
    /**
     * Vertical pitch of one list row; the row buttons are 20 tall, so this leaves a 4px gap, and
     * visibleRowCount divides the free height by it.
     */
    private static final int ROW_HEIGHT = 24;
    /**
     * Sits below the title at y 12 and the status line at y 22.
     */
    private static final int TOP_CONTROLS_Y = 48;
    /**
     * Each spacing constant has a NARROW_ twin, and the matching accessor picks the twin when the
     * width is under 560.
     */
    private static final int TOOLBAR_ROW_GAP = 12;
    private static final int NARROW_TOOLBAR_ROW_GAP = 8;
    private static final int LIST_HEADER_GAP = 14;
    private static final int NARROW_LIST_HEADER_GAP = 8;
    private static final int LIST_START_GAP = 14;
    private static final int NARROW_LIST_START_GAP = 8;
    private static final int FOOTER_GAP = 12;
    private static final int NARROW_FOOTER_GAP = 8;
    private static final int FOOTER_BOTTOM_PADDING = 12;
    private static final int NARROW_FOOTER_BOTTOM_PADDING = 8;
    /**
     * Screen shown again by saveAndClose.
     */
    private final Screen parent;
    private final ConditionEditorModel model;
    private final ConditionProfileCollection profiles;
    private final TradeViewState currentTradeViewState;
    private final String cloneProfileBaseName;
    /**
     * Receives the applied model and profile collection when the editor saves.
     */
    private final BiConsumer<ConditionEditorModel, ConditionProfileCollection> applyHandler;
    /**
     * Child indexes from the root group down to the group on show; an empty list means the root.
     * It is changed in place only by openGroup and navigateUp.
     */
    private final List<Integer> currentGroupPath = new ArrayList<>();
    /**
     * Index of the first child drawn; init clamps it to the range 0 to maxScrollOffset().
     */
    private int scrollOffset;
    /**
     * Starting values only; init overwrites these three fields from the wrapped toolbar rows.
     */
    private int listHeaderY = TOP_CONTROLS_Y + 74;
    private int listStartY = listHeaderY + LIST_HEADER_GAP;
    private int scrollButtonsY = TOP_CONTROLS_Y + 32;

    /**
     * Keeps references to the model and profiles, so edits made here and in child screens act on
     * the same objects.
     */
    public ConditionEditorScreen(
            Screen parent,
            ConditionEditorModel model,
            ConditionProfileCollection profiles,
            TradeViewState currentTradeViewState,
            String cloneProfileBaseName,
            BiConsumer<ConditionEditorModel, ConditionProfileCollection> applyHandler
    ) {
        super(Component.translatable("screen.villager_ordinance.condition_editor"));
        this.parent = parent;
        this.model = model;
        this.profiles = profiles;
        this.currentTradeViewState = currentTradeViewState;
        this.cloneProfileBaseName = cloneProfileBaseName;
        this.applyHandler = applyHandler;
    }

    /**
     * Runs when the screen opens and again on every rebuildWidgets, so every button label, enabled
     * flag and position reflects the model at that moment.
     */
    @Override
    protected void init() {
        int y = TOP_CONTROLS_Y;
        int margin = horizontalMargin();
        int gap = horizontalGap();
        int backWidth = 96;
        int profilesWidth = 96;
        int operatorWidth = 112;
        int scopeWidth = 120;
        int clearWidth = 108;
        int applyWidth = 128;
        int addConditionWidth = 124;
        int addGroupWidth = 108;
        int textViewWidth = 112;
        int scrollButtonWidth = 28;
        // Six top buttons, wrapped to fit between the margins; the at() indexes 0 to 5 follow the
        // order of the widths passed here.
        ResponsiveScreenLayout.WrappedRowLayout topControls = ResponsiveScreenLayout.wrapRow(
                margin,
                width - margin,
                y,
                20,
                gap,
                6,
                backWidth,
                profilesWidth,
                operatorWidth,
                scopeWidth,
                clearWidth,
                applyWidth
        );
        int secondRowY = topControls.bottomY() + toolbarRowGap();
        // The scroll buttons are pinned to the right edge. For example, at width 500 (narrow,
        // margin 16, gap 4) scrollDownX is 500-16-28=456 and scrollUpX is 456-28-4=424, so the
        // second row may only reach x 420.
        int scrollDownX = width - margin - scrollButtonWidth;
        int scrollUpX = scrollDownX - scrollButtonWidth - gap;
        ResponsiveScreenLayout.WrappedRowLayout secondControls = ResponsiveScreenLayout.wrapRow(
                margin,
                scrollUpX - gap,
                secondRowY,
                20,
                gap,
                6,
                addConditionWidth,
                addGroupWidth,
                textViewWidth
        );
        // Aligns the scroll buttons with the first button of the second row, and falls back to the
        // row's start y when that row produced no bounds.
        this.scrollButtonsY = secondControls.bounds().isEmpty() ? secondRowY : secondControls.at(0).y();
        this.listHeaderY = secondControls.bottomY() + listHeaderGap();
        this.listStartY = listHeaderY + listStartGap();
        // Computed only after listStartY is set, because listLayout calls visibleRowCount, which
        // reads listStartY.
        ListLayout layout = listLayout();

        ResponsiveScreenLayout.ButtonBounds backBounds = topControls.at(0);
        // At the root this button reads Cancel and calls onClose, which saves; inside a nested
        // group it reads Back and climbs one level.
        addRenderableWidget(Button.builder(
                        Component.translatable(currentGroupPath.isEmpty() ? "screen.villager_ordinance.cancel" : "screen.villager_ordinance.back"),
                        button -> {
                            if (currentGroupPath.isEmpty()) {
                                onClose();
                            } else {
                                navigateUp();
                            }
                        })
                .bounds(backBounds.x(), backBounds.y(), backBounds.width(), backBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds profileBounds = topControls.at(1);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.profiles"),
                        button -> openProfileManager())
                .bounds(profileBounds.x(), profileBounds.y(), profileBounds.width(), profileBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds operatorBounds = topControls.at(2);
        // Shows the current group's operator, and each click toggles it and rebuilds so the label
        // updates.
        addRenderableWidget(Button.builder(
                        Component.literal("Group: " + currentGroup().operator().name()),
                        button -> {
                            currentGroup().toggleOperator();
                            rebuildWidgets();
                        })
                .bounds(operatorBounds.x(), operatorBounds.y(), operatorBounds.width(), operatorBounds.height())
                .build());

        // When an ancestor already uses row scope, this group cannot change it: the button is
        // disabled and reads Row.
        boolean inheritedSingleOfferScope = inheritedSingleOfferScope(currentGroupPath);
        boolean displaySingleOfferScope = effectiveSingleOfferScope(currentGroupPath);
        ResponsiveScreenLayout.ButtonBounds scopeBounds = topControls.at(3);
        Button scopeButton = Button.builder(
                        Component.literal("Scope: " + (displaySingleOfferScope ? "Row" : "Set")),
                        button -> {
                            currentGroup().toggleSingleOfferScope();
                            rebuildWidgets();
                        })
                .bounds(scopeBounds.x(), scopeBounds.y(), scopeBounds.width(), scopeBounds.height())
                .build();
        scopeButton.active = !inheritedSingleOfferScope;
        addRenderableWidget(scopeButton);

        ResponsiveScreenLayout.ButtonBounds clearBounds = topControls.at(4);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.clear_conditions"),
                        button -> {
                            // Clearing the group resets the scroll, since the list is empty
                            // afterwards.
                            currentGroup().clearChildren();
                            scrollOffset = 0;
                            rebuildWidgets();
                        })
                .bounds(clearBounds.x(), clearBounds.y(), clearBounds.width(), clearBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds addConditionBounds = secondControls.at(0);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.add_condition"),
                        button -> {
                            // Treats the last child as the new condition and opens its editor at
                            // once; the scroll jumps to the end so the entry is in view on return.
                            model.addCondition(currentGroupPath);
                            scrollOffset = maxScrollOffset();
                            openConditionEditor(childPath(currentGroup().childCount() - 1));
                        })
                .bounds(addConditionBounds.x(), addConditionBounds.y(), addConditionBounds.width(), addConditionBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds addGroupBounds = secondControls.at(1);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.add_group"),
                        button -> {
                            // The new group is not opened; the list only scrolls to the end.
                            model.addGroup(currentGroupPath);
                            scrollOffset = maxScrollOffset();
                            rebuildWidgets();
                        })
                .bounds(addGroupBounds.x(), addGroupBounds.y(), addGroupBounds.width(), addGroupBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds textViewBounds = secondControls.at(2);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.text_view"),
                        button -> openTextView())
                .bounds(textViewBounds.x(), textViewBounds.y(), textViewBounds.width(), textViewBounds.height())
                .build());

        // Apply takes the sixth slot of the top row, although it is added after the second-row
        // buttons.
        ResponsiveScreenLayout.ButtonBounds applyBounds = topControls.at(5);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.apply_conditions"),
                        button -> saveAndClose())
                .bounds(applyBounds.x(), applyBounds.y(), applyBounds.width(), applyBounds.height())
                .build());

        // Clamps again because the child count or the visible row count may have shrunk since the
        // offset was set, for example after a child screen or a resize.
        scrollOffset = Math.min(scrollOffset, maxScrollOffset());
        int rowY = listStartY();
        int visibleRows = visibleRowCount();
        // Builds buttons only for the rows in view, stopping early when the group runs out of
        // children.
        for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
            int childIndex = scrollOffset + visibleIndex;
            if (childIndex >= currentGroup().childCount()) {
                break;
            }
            addChildRow(childIndex, rowY, layout);
            rowY += ROW_HEIGHT;
        }

        // Scroll buttons appear only when the list overflows; ^ is disabled at the top and v at
        // the last offset.
        if (currentGroup().childCount() > visibleRows) {
            addRenderableWidget(Button.builder(Component.literal("^"), button -> {
                scrollOffset = Math.max(0, scrollOffset - 1);
                rebuildWidgets();
            }).bounds(scrollUpX, scrollButtonsY, scrollButtonWidth, 20).build()).active = scrollOffset > 0;
            addRenderableWidget(Button.builder(Component.literal("v"), button -> {
                scrollOffset = Math.min(maxScrollOffset(), scrollOffset + 1);
                rebuildWidgets();
            }).bounds(scrollDownX, scrollButtonsY, scrollButtonWidth, 20).build()).active = scrollOffset < maxScrollOffset();
        }
    }

    /**
     * Draws the background, title, status line, column headers and visible rows, then the footer
     * hint, and only then calls super so the widgets paint over the text.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        ListLayout layout = listLayout();
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEAF4F6);
        // The status line joins the active profile name, the group label (such as Group 1.3) and
        // the model summary.
        guiGraphics.centeredText(
                this.font,
                Component.literal(
                        "Profile: " + profiles.activeProfileName()
                                + " · " + currentGroupLabel()
                                + " · " + model.summary()),
                this.width / 2,
                22,
                0xFFF7C65D);
        // Reads the value that init stored, through a local of the same name as the field.
        int listHeaderY = listHeaderY();
        guiGraphics.text(this.font, Component.literal("#"), layout.rowNumberX(), listHeaderY, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal("Entry"), layout.summaryX(), listHeaderY, 0xFF9EB1BC, false);
        drawCenteredHeader(guiGraphics, "Use", layout.toggleX(), layout.toggleWidth(), listHeaderY);
        drawCenteredHeader(guiGraphics, "Up", layout.upX(), layout.moveWidth(), listHeaderY);
        drawCenteredHeader(guiGraphics, "Dn", layout.downX(), layout.moveWidth(), listHeaderY);
        drawCenteredHeader(guiGraphics, "Open", layout.editX(), layout.editWidth(), listHeaderY);
        drawCenteredHeader(guiGraphics, "Del", layout.removeX(), layout.removeWidth(), listHeaderY);

        int rowY = listStartY();
        int visibleRows = visibleRowCount();
        // An empty group shows a centred message in place of rows.
        if (currentGroup().childCount() == 0) {
            guiGraphics.centeredText(this.font, Component.translatable("screen.villager_ordinance.no_conditions"), this.width / 2, rowY + 10, 0xFFEAF4F6);
        } else {
            for (int visibleIndex = 0; visibleIndex < visibleRows; visibleIndex++) {
                int childIndex = scrollOffset + visibleIndex;
                if (childIndex >= currentGroup().childCount()) {
                    break;
                }
                drawRow(guiGraphics, childIndex, rowY, layout);
                rowY += ROW_HEIGHT;
            }
        }

        // Wraps to the same width that footerHintY measures, so the drawn hint matches the height
        // reserved for it.
        guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.condition_editor_hint"),
                horizontalMargin(),
                footerHintY(),
                Math.max(120, this.width - horizontalMargin() * 2),
                0xFF9EB1BC);

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Every close, including the Cancel button at the root, saves the model and applies it.
     */
    @Override
    public void onClose() {
        saveAndClose();
    }

    /**
     * Moves the list one row per wheel event, whatever the amount; other scroll handling gets the
     * event with its horizontal part zeroed.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (currentGroup().childCount() <= visibleRowCount()) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }
        // Wheel up gives a positive amount and so direction -1. For example, verticalAmount 1.0
        // has signum 1, so the offset drops by one.
        int direction = (int) -Math.signum(verticalAmount);
        int nextOffset = Math.max(0, Math.min(maxScrollOffset(), scrollOffset + direction));
        // At either end the offset does not change, so the event falls through to super.
        if (nextOffset != scrollOffset) {
            scrollOffset = nextOffset;
            rebuildWidgets();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
    }

    /**
     * Package-private accessors for child screens that edit the same model and profiles.
     */
    ConditionEditorModel model() {
        return model;
    }

    ConditionProfileCollection profiles() {
        return profiles;
    }

    /**
     * Rebuilds before showing this screen again so that edits made in the child appear in the
     * buttons.
     */
    void reopenFromChild() {
        rebuildWidgets();
        this.minecraft.setScreen(this);
    }

    /**
     * Each lambda captures childIndex and child for this row; these stay valid because every
     * change triggers a rebuild that recreates the rows.
     */
    private void addChildRow(int childIndex, int y, ListLayout layout) {
        ConditionEditorNodeState child = currentGroup().child(childIndex);
        // Groups get a literal Open label, while conditions use the translated edit text.
        String editLabel = child instanceof ConditionGroupState ? "Open" : Component.translatable("screen.villager_ordinance.edit").getString();
        addRenderableWidget(Button.builder(Component.literal(child.enabled() ? "On" : "Off"), button -> {
            child.toggleEnabled();
            rebuildWidgets();
        }).bounds(layout.toggleX(), y, layout.toggleWidth(), 20).build());
        // A plain click swaps the child with its neighbour, and a shift-click calls groupChildUp;
        // the button is disabled when canMoveChildUp returns false.
        addRenderableWidget(Button.builder(Component.literal("Up"), button -> {
            if (Minecraft12111ClientCompat.hasShiftDown(this.minecraft)) {
                model.groupChildUp(currentGroupPath, childIndex);
            } else {
                model.moveChildUp(currentGroupPath, childIndex);
            }
            rebuildWidgets();
        }).bounds(layout.upX(), y, layout.moveWidth(), 20).build()).active = model.canMoveChildUp(currentGroupPath, childIndex);
        // Mirrors Up: shift selects groupChildDown, and the enabled flag comes from
        // canMoveChildDown.
        addRenderableWidget(Button.builder(Component.literal("Dn"), button -> {
            if (Minecraft12111ClientCompat.hasShiftDown(this.minecraft)) {
                model.groupChildDown(currentGroupPath, childIndex);
            } else {
                model.moveChildDown(currentGroupPath, childIndex);
            }
            rebuildWidgets();
        }).bounds(layout.downX(), y, layout.moveWidth(), 20).build()).active = model.canMoveChildDown(currentGroupPath, childIndex);
        // Opening a group moves this screen into it, while opening a condition pushes a separate
        // edit screen.
        addRenderableWidget(Button.builder(Component.literal(editLabel), button -> {
            if (child instanceof ConditionGroupState) {
                openGroup(childPath(childIndex));
            } else {
                openConditionEditor(childPath(childIndex));
            }
        }).bounds(layout.editX(), y, layout.editWidth(), 20).build());
        // Shift-click on a group that canUngroupChild allows calls ungroupChild; any other click,
        // shift-clicks on conditions included, removes the child.
        addRenderableWidget(Button.builder(Component.literal("X"), button -> {
            if (Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
                    && child instanceof ConditionGroupState
                    && model.canUngroupChild(currentGroupPath, childIndex)) {
                model.ungroupChild(currentGroupPath, childIndex);
            } else {
                model.removeChild(currentGroupPath, childIndex);
            }
            // The removal may have left the offset past the new maximum, so it is clamped before
            // the rebuild.
            scrollOffset = Math.min(scrollOffset, maxScrollOffset());
            rebuildWidgets();
        }).bounds(layout.removeX(), y, layout.removeWidth(), 20).build());
    }

    /**
     * Passes this screen as parent so the edit screen can return through reopenFromChild.
     */
    private void openConditionEditor(List<Integer> conditionPath) {
        this.minecraft.setScreen(new ConditionEntryEditScreen(this, model, conditionPath));
    }

    /**
     * Replaces the path in place and starts the new group's list at the top.
     */
    private void openGroup(List<Integer> groupPath) {
        currentGroupPath.clear();
        currentGroupPath.addAll(groupPath);
        scrollOffset = 0;
        rebuildWidgets();
    }

    /**
     * Drops the last index to return to the parent group; at the root it does nothing.
     */
    private void navigateUp() {
        if (currentGroupPath.isEmpty()) {
            return;
        }
        currentGroupPath.remove(currentGroupPath.size() - 1);
        scrollOffset = 0;
        rebuildWidgets();
    }

    private void openProfileManager() {
        this.minecraft.setScreen(new ConditionProfileScreen(
                this,
                model,
                profiles,
                currentTradeViewState,
                cloneProfileBaseName
        ));
    }

    private void openTextView() {
        this.minecraft.setScreen(new ConditionTextViewScreen(this, model, profiles.activeProfileName()));
    }

    /**
     * Writes the model into the active profile first, so the profile copy handed on already holds
     * the edits. The handler gets the results of copy() on both objects, not the live objects, and
     * the parent screen is then shown.
     */
    private void saveAndClose() {
        profiles.replaceActiveModel(model);
        applyHandler.accept(model.copy(), profiles.copy());
        this.minecraft.setScreen(parent);
    }

    /**
     * Disabled children are drawn grey. A group's summary takes its effective scope, so inherited
     * row scope is shown too.
     */
    private void drawRow(GuiGraphicsExtractor guiGraphics, int childIndex, int y, ListLayout layout) {
        ConditionEditorNodeState child = currentGroup().child(childIndex);
        int textColor = child.enabled() ? 0xFFEAF4F6 : 0xFF9EB1BC;
        String prefix = child instanceof ConditionGroupState
                ? "[Group] "
                : "[Cond] ";
        String summary = child instanceof ConditionGroupState group
                ? group.summary(effectiveSingleOfferScope(childPath(childIndex)))
                : child.summary();
        // Row numbers are 1-based, and the y+6 offset places text within the 20px button band.
        guiGraphics.text(this.font, Component.literal(Integer.toString(childIndex + 1)), layout.rowNumberX(), y + 6, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal(trimToWidth(prefix + summary, layout.summaryWidth())), layout.summaryX(), y + 6, textColor, false);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it appends characters while the prefix
     * still fits the width left after the ellipsis; with maxWidth 0 the result is just "...",
     * which can exceed maxWidth.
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
     * Free height between listStartY and the footer gap, divided into whole rows. For example,
     * with the hint at y 210, gap 12 and listStartY 150, 48/24 gives 2 rows; the minimum is 1 even
     * when the height is negative.
     */
    private int visibleRowCount() {
        int availableHeight = footerHintY() - footerGap() - listStartY();
        return Math.max(1, availableHeight / ROW_HEIGHT);
    }

    /**
     * For example, 7 children with 2 visible rows allow offsets from 0 to 5.
     */
    private int maxScrollOffset() {
        return Math.max(0, currentGroup().childCount() - visibleRowCount());
    }

    private int listStartY() {
        return listStartY;
    }

    private int listHeaderY() {
        return listHeaderY;
    }

    /**
     * Measures the wrapped hint at the width the renderer uses and stacks it up from the bottom.
     * For example, 2 lines at lineHeight 9 with padding 12 on height 240 gives y 210.
     */
    private int footerHintY() {
        int hintWidth = Math.max(120, this.width - horizontalMargin() * 2);
        int lineCount = Math.max(1, this.font.split(Component.translatable("screen.villager_ordinance.condition_editor_hint"), hintWidth).size());
        return this.height - (lineCount * this.font.lineHeight) - footerBottomPadding();
    }

    /**
     * The action columns have fixed widths and sit at the right, and the summary takes what is
     * left, at least 90px. At width 500 with no overflow: right 484, summaryX 42, actions 194,
     * summaryWidth 238, then toggle at 290, up at 336, down at 370, edit at 404 and remove at 454,
     * ending at 484.
     */
    private ListLayout listLayout() {
        int margin = horizontalMargin();
        int gap = isNarrowLayout() ? 4 : 6;
        // Reserves 40px on the right when the list overflows.
        int scrollReserve = currentGroup().childCount() > visibleRowCount() ? 40 : 0;
        int right = this.width - margin - scrollReserve;
        int rowNumberX = margin;
        int summaryX = rowNumberX + 26;
        // The 560 threshold here repeats isNarrowLayout.
        int toggleWidth = this.width < 560 ? 42 : 46;
        int moveWidth = this.width < 560 ? 30 : 32;
        int editWidth = this.width < 560 ? 46 : 52;
        int removeWidth = this.width < 560 ? 30 : 32;
        int actionsWidth = toggleWidth + moveWidth + moveWidth + editWidth + removeWidth + (gap * 4);
        int summaryWidth = Math.max(90, right - summaryX - 10 - actionsWidth);
        int toggleX = summaryX + summaryWidth + 10;
        int upX = toggleX + toggleWidth + gap;
        int downX = upX + moveWidth + gap;
        int editX = downX + moveWidth + gap;
        int removeX = editX + editWidth + gap;
        return new ListLayout(rowNumberX, summaryX, summaryWidth, toggleX, toggleWidth, upX, moveWidth, downX, editX, editWidth, removeX, removeWidth);
    }

    /**
     * Centres the text in its column; text wider than the column starts at the column's left edge.
     */
    private void drawCenteredHeader(GuiGraphicsExtractor guiGraphics, String text, int x, int width, int y) {
        int headerX = x + Math.max(0, (width - this.font.width(text)) / 2);
        guiGraphics.text(this.font, Component.literal(text), headerX, y, 0xFF9EB1BC, false);
    }

    private boolean isNarrowLayout() {
        return this.width < 560;
    }

    /**
     * Narrow screens use a fixed 16px margin, and wider ones take theirs from
     * ResponsiveScreenLayout.
     */
    private int horizontalMargin() {
        return isNarrowLayout() ? 16 : ResponsiveScreenLayout.margin(this.width);
    }

    private int horizontalGap() {
        return isNarrowLayout() ? 4 : ResponsiveScreenLayout.gap(this.width);
    }

    private int toolbarRowGap() {
        return isNarrowLayout() ? NARROW_TOOLBAR_ROW_GAP : TOOLBAR_ROW_GAP;
    }

    private int listHeaderGap() {
        return isNarrowLayout() ? NARROW_LIST_HEADER_GAP : LIST_HEADER_GAP;
    }

    private int listStartGap() {
        return isNarrowLayout() ? NARROW_LIST_START_GAP : LIST_START_GAP;
    }

    private int footerGap() {
        return isNarrowLayout() ? NARROW_FOOTER_GAP : FOOTER_GAP;
    }

    private int footerBottomPadding() {
        return isNarrowLayout() ? NARROW_FOOTER_BOTTOM_PADDING : FOOTER_BOTTOM_PADDING;
    }

    /**
     * Looks the group up again on every call, so it follows model changes; the path must lead to a
     * group.
     */
    private ConditionGroupState currentGroup() {
        return model.group(currentGroupPath);
    }

    /**
     * Returns a new list so that paths captured by lambdas are not tied to the mutable
     * currentGroupPath.
     */
    private List<Integer> childPath(int childIndex) {
        List<Integer> path = new ArrayList<>(currentGroupPath);
        path.add(childIndex);
        return path;
    }

    /**
     * Turns the path into 1-based dotted numbers; for example, [0, 2] becomes "Group 1.3".
     */
    private String currentGroupLabel() {
        if (currentGroupPath.isEmpty()) {
            return "Root Group";
        }
        StringBuilder builder = new StringBuilder("Group ");
        for (int index = 0; index < currentGroupPath.size(); index++) {
            if (index > 0) {
                builder.append('.');
            }
            builder.append(currentGroupPath.get(index) + 1);
        }
        return builder.toString();
    }

    /**
     * Row scope holds when any ancestor has it or the group itself has it set.
     */
    private boolean effectiveSingleOfferScope(List<Integer> groupPath) {
        return inheritedSingleOfferScope(groupPath) || model.group(groupPath).singleOfferScope();
    }

    /**
     * Checks only the groups above the target: each level is tested before descending, so the last
     * group in the path is never tested, and an empty path returns false. For path [1, 0] it
     * checks the root and then root.child(1), returning false if that child is not a group.
     */
    private boolean inheritedSingleOfferScope(List<Integer> groupPath) {
        ConditionGroupState group = model.rootGroup();
        for (int depth = 0; depth < groupPath.size(); depth++) {
            if (group.singleOfferScope()) {
                return true;
            }
            ConditionEditorNodeState child = group.child(groupPath.get(depth));
            if (!(child instanceof ConditionGroupState childGroup)) {
                return false;
            }
            group = childGroup;
        }
        return false;
    }

    /**
     * Column x positions and widths for one row; Up and Dn share moveWidth.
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
}
