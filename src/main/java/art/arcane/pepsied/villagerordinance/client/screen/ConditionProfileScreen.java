/*
 * Client screen for managing a list of condition profiles. It can create a profile from the
 * editor's current model, clone the shown villager trades into a new profile, save, copy to or
 * import from the clipboard, rename, delete, reorder and pick the active profile. Most actions
 * change the shared ConditionProfileCollection and then call rebuildWidgets, which reruns init so
 * bounds, enablement and the visible row slice follow selectedIndex and scrollOffset. init fills
 * the layout fields that drawing, scrolling and click hit-testing read afterwards. Picking a
 * profile, or deleting the active one, copies its model into the shared editor model.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileClipboardCodec;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileCollection;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileTradeCloneFactory;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class ConditionProfileScreen extends Screen {
    /**
     * Each row is 24 pixels apart while its buttons and click zone are 20 high, which leaves a 4
     * pixel gap between rows.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int TOP_CONTROLS_Y = 36;
    private static final int TOOLBAR_ROW_GAP = 12;
    private static final int LIST_HEADER_GAP = 30;
    private static final int LIST_START_GAP = 14;
    private static final int FOOTER_HINT_HEIGHT = 44;
    private static final int FOOTER_GAP = 12;

    /**
     * Screen returned to by onClose and by picking a profile, through reopenFromChild.
     */
    private final ConditionEditorScreen parent;
    private final ConditionEditorModel model;
    private final ConditionProfileCollection profiles;
    /**
     * Its offers decide whether cloning is possible, and they are the source for cloned profiles.
     */
    private final TradeViewState currentTradeViewState;
    /**
     * Used as the clone's name when the name box is blank; if this is also null or blank,
     * "Villager" is used.
     */
    private final String cloneProfileBaseName;
    /**
     * Row that save, rename, delete and copy act on, highlighted in gold; it can differ from the
     * collection's active profile and starts equal to it.
     */
    private int selectedIndex;
    /**
     * Index of the first profile row shown; init clamps it to maxScrollOffset.
     */
    private int scrollOffset;
    private EditBox nameBox;
    private Button cloneTradesButton;
    /**
     * Fields survive rebuildWidgets, so a status line stays visible after the rebuild that follows
     * an action.
     */
    private String statusMessage = "";
    private boolean statusError;
    /**
     * Starting values only, until init overwrites them; from these, nameLabelY is 56, listHeaderY
     * is 98 and listStartY and scrollButtonsY are 112.
     */
    private int nameBoxX = 170;
    private int nameBoxY = 68;
    private int nameBoxWidth = 280;
    private int nameLabelY = nameBoxY - 12;
    private int listHeaderY = nameBoxY + LIST_HEADER_GAP;
    private int listStartY = listHeaderY + LIST_START_GAP;
    private int scrollButtonsY = listStartY;

    public ConditionProfileScreen(ConditionEditorScreen parent, ConditionEditorModel model, ConditionProfileCollection profiles, TradeViewState currentTradeViewState, String cloneProfileBaseName) {
        super(Component.translatable("screen.villager_ordinance.profile_manager"));
        this.parent = parent;
        this.model = model;
        this.profiles = profiles;
        this.currentTradeViewState = currentTradeViewState;
        this.cloneProfileBaseName = cloneProfileBaseName;
        // Opens with the active profile selected, so the name box first shows its name.
        this.selectedIndex = profiles.activeProfileIndex();
    }

    @Override
    protected void init() {
        int topY = TOP_CONTROLS_Y;
        int horizontalMargin = ResponsiveScreenLayout.margin(this.width);
        int innerGap = ResponsiveScreenLayout.gap(this.width);
        // The six trailing widths belong, in order, to back, clone, save, copy, import and create,
        // which read their bounds with at(0) through at(5).
        ResponsiveScreenLayout.WrappedRowLayout topActionLayout = ResponsiveScreenLayout.wrapRow(
                horizontalMargin,
                this.width - horizontalMargin,
                topY,
                20,
                innerGap,
                6,
                112,
                128,
                120,
                72,
                84,
                116);
        ResponsiveScreenLayout.ButtonBounds backBounds = topActionLayout.at(0);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.back_to_conditions"), button -> this.onClose())
                .bounds(backBounds.x(), backBounds.y(), backBounds.width(), backBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds cloneBounds = topActionLayout.at(1);
        this.cloneTradesButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.clone_current_trades"),
                        button -> this.cloneCurrentTradesToNewProfile(Minecraft12111ClientCompat.hasShiftDown(this.minecraft)))
                .bounds(cloneBounds.x(), cloneBounds.y(), cloneBounds.width(), cloneBounds.height())
                .build());
        // Disabled when the trade view has no offers; cloneCurrentTradesToNewProfile also returns
        // early in that case.
        this.cloneTradesButton.active = !this.currentTradeViewState.offers().isEmpty();

        ResponsiveScreenLayout.ButtonBounds saveBounds = topActionLayout.at(2);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.save_current_profile"), button -> {
                    // Writes the editor's model into the selected profile, which need not be the
                    // active one.
                    this.profiles.overwriteProfile(this.selectedIndex, this.model);
                    this.setStatus(Component.translatable(
                            "screen.villager_ordinance.profile_saved",
                            this.profiles.profile(this.selectedIndex).name()).getString(), false);
                    this.rebuildWidgets();
                })
                .bounds(saveBounds.x(), saveBounds.y(), saveBounds.width(), saveBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds copyBounds = topActionLayout.at(3);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.copy_profile"), button -> this.copySelectedProfileToClipboard())
                .bounds(copyBounds.x(), copyBounds.y(), copyBounds.width(), copyBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds importBounds = topActionLayout.at(4);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.import_profile"), button -> this.importProfileFromClipboard())
                .bounds(importBounds.x(), importBounds.y(), importBounds.width(), importBounds.height())
                .build());

        ResponsiveScreenLayout.ButtonBounds createBounds = topActionLayout.at(5);
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.create_profile"), button -> this.createProfileFromCurrent())
                .bounds(createBounds.x(), createBounds.y(), createBounds.width(), createBounds.height())
                .build());

        // Second toolbar row with delete, rename and the name box; its Y is later reused as the
        // bottom edge that places the list header.
        int secondRowY = topActionLayout.bottomY() + TOOLBAR_ROW_GAP;
        int deleteWidth = 118;
        int renameWidth = 132;
        // Below 560 pixels, delete and rename wrap onto their own row and the name box spans the
        // full width beneath them. Otherwise, all three share one line; with a margin of 20 and a
        // gap of 6 at width 600, delete starts at 20, rename at 448, and the box starts at 144 and
        // is 298 wide.
        if (this.width < 560) {
            ResponsiveScreenLayout.WrappedRowLayout secondRowLayout = ResponsiveScreenLayout.wrapRow(
                    horizontalMargin,
                    this.width - horizontalMargin,
                    secondRowY,
                    20,
                    innerGap,
                    6,
                    deleteWidth,
                    renameWidth);
            ResponsiveScreenLayout.ButtonBounds deleteBounds = secondRowLayout.at(0);
            ResponsiveScreenLayout.ButtonBounds renameBounds = secondRowLayout.at(1);
            this.addDeleteButton(deleteBounds.x(), deleteBounds.y(), deleteBounds.width());
            this.addRenameButton(renameBounds.x(), renameBounds.y(), renameBounds.width());
            this.nameBoxX = horizontalMargin;
            this.nameBoxWidth = this.width - (horizontalMargin * 2);
            this.nameBoxY = secondRowLayout.bottomY() + 18;
            this.nameLabelY = nameBoxY - 12;
            // Here secondRowY becomes the bottom of the name box, so the list header sits 30
            // pixels below it.
            secondRowY = nameBoxY + 20;
        } else {
            int deleteX = horizontalMargin;
            int renameX = this.width - horizontalMargin - renameWidth;
            this.addDeleteButton(deleteX, secondRowY, deleteWidth);
            this.addRenameButton(renameX, secondRowY, renameWidth);
            this.nameBoxX = deleteX + deleteWidth + innerGap;
            // The box keeps at least 160 pixels even when the space between the two buttons is
            // smaller.
            this.nameBoxWidth = Math.max(160, renameX - innerGap - this.nameBoxX);
            this.nameBoxY = secondRowY;
            this.nameLabelY = nameBoxY - 12;
            secondRowY += 20;
        }

        // A rebuild keeps the typed name; actions that change the selection set it first.
        String typedName = this.nameBox == null ? this.selectedProfile().name() : this.nameBox.getValue();
        // A new EditBox is made on every init because rebuildWidgets drops the old widgets.
        this.nameBox = this.addRenderableWidget(new EditBox(this.font, this.nameBoxX, this.nameBoxY, this.nameBoxWidth, 20, Component.translatable("screen.villager_ordinance.profile_name")));
        this.nameBox.setMaxLength(48);
        this.nameBox.setValue(typedName);

        this.listHeaderY = secondRowY + LIST_HEADER_GAP;
        this.listStartY = listHeaderY + LIST_START_GAP;
        this.scrollButtonsY = listStartY;
        // Clamping is needed after a delete or a window resize reduces how many rows can scroll.
        // It must come after listStartY is set, because visibleRowCount reads it.
        this.scrollOffset = Math.min(this.scrollOffset, this.maxScrollOffset());
        int rowY = this.listStartY();
        ListLayout listLayout = this.listLayout();

        int visibleRows = this.visibleRowCount();
        // Only the slice from scrollOffset onward gets buttons, and the loop stops early when the
        // list ends before the visible rows run out.
        for (int row = 0; row < visibleRows; row++) {
            int profileIndex = this.scrollOffset + row;
            if (profileIndex >= this.profiles.profileCount()) {
                break;
            }

            this.addProfileRow(profileIndex, rowY, listLayout);
            rowY += ROW_HEIGHT;
        }

        // This is the same overflow test that makes listLayout reserve 40 pixels on the right, so
        // the 28 pixel scroll buttons never overlap the row buttons.
        if (this.profiles.profileCount() > this.visibleRowCount()) {
            this.addRenderableWidget(Button.builder(Component.literal("^"), button -> {
                        this.scrollOffset = Math.max(0, this.scrollOffset - 1);
                        this.rebuildWidgets();
                    })
                    .bounds(this.width - horizontalMargin - 28, this.scrollButtonsY, 28, 20)
                    .build())
                    .active = this.scrollOffset > 0;
            this.addRenderableWidget(Button.builder(Component.literal("v"), button -> {
                        this.scrollOffset = Math.min(this.maxScrollOffset(), this.scrollOffset + 1);
                        this.rebuildWidgets();
                    })
                    .bounds(this.width - horizontalMargin - 28, this.scrollButtonsY + ROW_HEIGHT, 28, 20)
                    .build())
                    .active = this.scrollOffset < this.maxScrollOffset();
        }
        // Focus goes to the name box so typing renames or names a new profile without an extra
        // click.
        this.setFocused(this.nameBox);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        ListLayout listLayout = this.listLayout();
        if (this.cloneTradesButton != null) {
            // The label is recomputed every frame so it shows the NBT variant while shift is held;
            // the click handler reads shift the same way and passes it as includeSellItemNbt.
            this.cloneTradesButton.setMessage(Component.translatable(
                    Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
                            ? "screen.villager_ordinance.clone_current_trades_nbt"
                            : "screen.villager_ordinance.clone_current_trades"));
        }
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEAF4F6);
        // Header line comparing the collection's active profile with the current editor model's
        // summary.
        guiGraphics.centeredText(this.font, Component.literal("Active: " + this.profiles.activeProfileName() + " \u00b7 Current Editor: " + this.model.summary()), this.width / 2, 22, 0xFFF7C65D);

        if (!this.statusMessage.isBlank()) {
            // Drawn 14 pixels above the footer hint, in red for errors and green otherwise.
            guiGraphics.centeredText(this.font, Component.literal(this.statusMessage), this.width / 2, this.footerHintY() - 14, this.statusError ? 0xFFFF7D7D : 0xFF8BF7A4);
        }

        guiGraphics.text(this.font, Component.translatable("screen.villager_ordinance.profile_name"), this.nameBoxX, this.nameLabelY, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal("#"), listLayout.rowNumberX(), this.listHeaderY, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal("Profile"), listLayout.nameX(), this.listHeaderY, 0xFF9EB1BC, false);
        guiGraphics.text(this.font, Component.literal("Summary"), listLayout.summaryX(), this.listHeaderY, 0xFF9EB1BC, false);
        this.drawCenteredHeader(guiGraphics, "Up", listLayout.upX(), listLayout.moveWidth(), this.listHeaderY);
        this.drawCenteredHeader(guiGraphics, "Dn", listLayout.downX(), listLayout.moveWidth(), this.listHeaderY);
        this.drawCenteredHeader(guiGraphics, "Pick", listLayout.pickX(), listLayout.pickWidth(), this.listHeaderY);

        int rowY = this.listStartY();
        int visibleRows = this.visibleRowCount();
        // Uses the same slice as init, so the text lines up with the Up, Dn and Pick buttons made
        // for each row.
        for (int row = 0; row < visibleRows; row++) {
            int profileIndex = this.scrollOffset + row;
            if (profileIndex >= this.profiles.profileCount()) {
                break;
            }

            drawRow(guiGraphics, profileIndex, rowY, listLayout);
            rowY += ROW_HEIGHT;
        }

        guiGraphics.textWithWordWrap(this.font, Component.translatable("screen.villager_ordinance.profile_manager_hint"), 40, this.footerHintY(), this.width - 80, 0xFF9EB1BC);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Closing keeps no state of its own; profile changes already live in the shared collection
        // and model.
        this.parent.reopenFromChild();
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // With nothing to scroll, the event goes to the parent with the horizontal amount set to
        // zero.
        if (this.profiles.profileCount() <= this.visibleRowCount()) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }

        // Moves one row per wheel event whatever the magnitude. For example, 1.0 or 0.5 (wheel up)
        // gives -1 toward the top, and 0.0 gives 0 and no change.
        int step = (int) -Math.signum(verticalAmount);
        int nextOffset = Math.max(0, Math.min(this.maxScrollOffset(), this.scrollOffset + step));
        if (nextOffset != this.scrollOffset) {
            this.scrollOffset = nextOffset;
            this.rebuildWidgets();
            return true;
        }

        // A scroll already at the limit is not consumed and goes to the parent.
        return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a click on a button or the name box never changes the
        // selection.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }

        int clickedIndex = this.clickedProfileIndex(event.x(), event.y(), this.listLayout());
        // Clicking the row that is already selected returns false and does not rebuild.
        if (clickedIndex >= 0 && clickedIndex != this.selectedIndex) {
            this.selectedIndex = clickedIndex;
            // The name box is loaded with the newly selected profile's name before the rebuild
            // carries the box's value over.
            this.syncSelectedName();
            this.rebuildWidgets();
            return true;
        }

        return false;
    }

    /**
     * Each lambda captures the row's absolute profileIndex. That index stays valid because every
     * action that changes the order rebuilds the rows at once.
     */
    private void addProfileRow(int profileIndex, int y, ListLayout listLayout) {
        this.addRenderableWidget(Button.builder(Component.literal("Up"), button -> {
                    this.profiles.moveProfileUp(profileIndex);
                    // The selection follows the moved profile, or the one it swapped with, so save
                    // and delete still point at the same profile.
                    this.adjustSelectedIndexAfterSwap(profileIndex, profileIndex - 1);
                    this.rebuildWidgets();
                })
                .bounds(listLayout.upX(), y, listLayout.moveWidth(), 20)
                .build())
                .active = this.profiles.canMoveProfileUp(profileIndex);

        this.addRenderableWidget(Button.builder(Component.literal("Dn"), button -> {
                    this.profiles.moveProfileDown(profileIndex);
                    this.adjustSelectedIndexAfterSwap(profileIndex, profileIndex + 1);
                    this.rebuildWidgets();
                })
                .bounds(listLayout.downX(), y, listLayout.moveWidth(), 20)
                .build())
                .active = this.profiles.canMoveProfileDown(profileIndex);

        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.select_profile"), button -> this.pickProfile(profileIndex))
                .bounds(listLayout.pickX(), y, listLayout.pickWidth(), 20)
                .build());
    }

    /**
     * Row numbers are 1-based, the active profile gets a "* " prefix and a brighter summary, and
     * the selected row's name is gold.
     */
    private void drawRow(GuiGraphicsExtractor guiGraphics, int profileIndex, int y, ListLayout listLayout) {
        ConditionProfileState profile = this.profiles.profile(profileIndex);
        boolean selected = profileIndex == this.selectedIndex;
        boolean active = profileIndex == this.profiles.activeProfileIndex();
        int textColor = selected ? 0xFFF7C65D : 0xFFEAF4F6;
        guiGraphics.text(this.font, Component.literal(Integer.toString(profileIndex + 1)), listLayout.rowNumberX(), y + 6, 0xFF9EB1BC, false);
        // The prefix is trimmed together with the name, so it counts toward the column width.
        guiGraphics.text(this.font, Component.literal(trimToWidth((active ? "* " : "") + profile.name(), listLayout.nameWidth())), listLayout.nameX(), y + 6, textColor, false);
        guiGraphics.text(this.font, Component.literal(trimToWidth(profile.summary(), listLayout.summaryWidth())), listLayout.summaryX(), y + 6, active ? 0xFFEAF4F6 : 0xFF9EB1BC, false);
    }

    private void createProfileFromCurrent() {
        String desiredName = this.nameBox == null ? "" : this.nameBox.getValue();
        // A blank name box gives "Copy of " plus the active profile's name.
        String baseName = desiredName.isBlank() ? "Copy of " + this.profiles.activeProfileName() : desiredName;
        // addProfile returns the new profile's index, and the status reads the name back from the
        // collection instead of using baseName.
        this.selectedIndex = this.profiles.addProfile(baseName, this.model);
        // Jumps to the bottom of the list; init then clamps the offset to the valid range.
        this.scrollOffset = this.maxScrollOffset();
        this.syncSelectedName();
        this.setStatus(Component.translatable(
                "screen.villager_ordinance.profile_created",
                this.profiles.profile(this.selectedIndex).name()).getString(), false);
        this.rebuildWidgets();
    }

    private void cloneCurrentTradesToNewProfile(boolean includeSellItemNbt) {
        if (this.currentTradeViewState.offers().isEmpty()) {
            return;
        }

        String desiredName = this.nameBox == null ? "" : this.nameBox.getValue();
        // Name priority is typed name, then the screen's base name, then "Villager".
        String fallbackName = this.cloneProfileBaseName == null || this.cloneProfileBaseName.isBlank()
                ? "Villager"
                : this.cloneProfileBaseName;
        String baseName = desiredName.isBlank() ? fallbackName : desiredName;
        ConditionEditorModel clonedProfile = ConditionProfileTradeCloneFactory.fromTradeViewState(
                this.currentTradeViewState,
                includeSellItemNbt);
        this.selectedIndex = this.profiles.addProfile(baseName, clonedProfile);
        this.scrollOffset = this.maxScrollOffset();
        this.syncSelectedName();
        this.setStatus(Component.translatable(
                "screen.villager_ordinance.profile_created",
                this.profiles.profile(this.selectedIndex).name()).getString(), false);
        this.rebuildWidgets();
    }

    private void pickProfile(int profileIndex) {
        // There is no rebuild here because the screen is left at once for the parent editor.
        this.profiles.setActiveProfileIndex(profileIndex);
        this.model.replaceWith(this.profiles.profile(profileIndex).model());
        this.parent.reopenFromChild();
    }

    private void copySelectedProfileToClipboard() {
        // The client reference is null until the screen is attached, and copy and import need its
        // keyboard handler for the clipboard.
        if (this.minecraft == null) {
            return;
        }

        String encodedProfile = ConditionProfileClipboardCodec.exportProfileData(this.selectedProfile());
        this.minecraft.keyboardHandler.setClipboard(encodedProfile);
        this.setStatus(Component.translatable(
                "screen.villager_ordinance.profile_copied",
                this.selectedProfile().name()).getString(), false);
    }

    private void importProfileFromClipboard() {
        if (this.minecraft == null) {
            return;
        }

        try {
            // Parsing comes before addProfile, so a decode that throws IllegalArgumentException
            // leaves the collection unchanged and only sets a red status with the exception
            // message.
            ConditionProfileClipboardCodec.ImportedProfile importedProfile = ConditionProfileClipboardCodec.importProfileData(this.minecraft.keyboardHandler.getClipboard());
            // An imported profile without a usable embedded name is called "Imported Profile".
            String baseName = importedProfile.embeddedName() == null || importedProfile.embeddedName().isBlank()
                    ? "Imported Profile"
                    : importedProfile.embeddedName();
            this.selectedIndex = this.profiles.addProfile(baseName, importedProfile.model());
            this.scrollOffset = this.maxScrollOffset();
            this.syncSelectedName();
            this.setStatus(Component.translatable(
                    "screen.villager_ordinance.profile_imported",
                    this.profiles.profile(this.selectedIndex).name()).getString(), false);
            this.rebuildWidgets();
        } catch (IllegalArgumentException exception) {
            this.setStatus(exception.getMessage(), true);
        }
    }

    /**
     * Expects selectedIndex to be inside the collection's range; the delete handler clamps it to
     * keep that true.
     */
    private ConditionProfileState selectedProfile() {
        return this.profiles.profile(this.selectedIndex);
    }

    private void syncSelectedName() {
        // Skipped before the first init, when nameBox is null, and when the index is out of range.
        if (this.nameBox != null && this.selectedIndex >= 0 && this.selectedIndex < this.profiles.profileCount()) {
            this.nameBox.setValue(this.selectedProfile().name());
        }
    }

    private void setStatus(String statusMessage, boolean statusError) {
        // A null message becomes empty, and the render check for blank text then hides it.
        this.statusMessage = statusMessage == null ? "" : statusMessage;
        this.statusError = statusError;
    }

    /**
     * Swaps the selection between the two exchanged positions. For example, moving index 3 up
     * swaps 3 and 2: a selection of 3 becomes 2, a selection of 2 becomes 3, and any other
     * selection stays put. The name box then loses typed text in favour of the selected profile's
     * name.
     */
    private void adjustSelectedIndexAfterSwap(int firstIndex, int secondIndex) {
        if (this.selectedIndex == firstIndex) {
            this.selectedIndex = secondIndex;
        } else if (this.selectedIndex == secondIndex) {
            this.selectedIndex = firstIndex;
        }

        this.syncSelectedName();
    }

    private int visibleRowCount() {
        // Space from the list top to 12 pixels above the footer hint. For example, height 300
        // gives a footer at 256, so 244 is available; with listStartY 142 that leaves 102, which
        // is 4 rows. The result is never below 1.
        int availableHeight = this.footerHintY() - FOOTER_GAP - this.listStartY();
        return Math.max(1, availableHeight / ROW_HEIGHT);
    }

    private int maxScrollOffset() {
        // For example, 7 profiles with 4 visible rows allow offsets 0 to 3, and fewer profiles
        // than rows give 0.
        return Math.max(0, this.profiles.profileCount() - this.visibleRowCount());
    }

    private int listStartY() {
        return this.listStartY;
    }

    private int footerHintY() {
        // The footer hint occupies the bottom 44 pixels, and the status line and list height are
        // measured from it.
        return this.height - FOOTER_HINT_HEIGHT;
    }

    /**
     * Keeps the longest prefix that still fits once "..." is added, measuring the whole prefix for
     * each character. If the ellipsis alone is wider than maxWidth, the result is just "...".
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

    private ListLayout listLayout() {
        int margin = ResponsiveScreenLayout.margin(this.width);
        // Lays the columns out from the left margin. With a margin of 20, width 600 and no scroll
        // reserve: right is 580, nameX 46, action width 128 (32+32+52+2×6), nameWidth 128,
        // summaryX 184, summaryWidth 258, upX 452, downX 490 and pickX 528. Pick then ends exactly
        // at 580.
        int gap = this.width < 560 ? 4 : 6;
        // Recomputed from the live profile count, so the columns shift left as soon as the list
        // overflows.
        int scrollReserve = this.profiles.profileCount() > this.visibleRowCount() ? 40 : 0;
        int right = this.width - margin - scrollReserve;
        int rowNumberX = margin;
        int nameX = rowNumberX + 26;
        int moveWidth = this.width < 560 ? 30 : 32;
        int pickWidth = this.width < 560 ? 46 : 52;
        int actionWidth = (moveWidth * 2) + pickWidth + (gap * 2);
        int availableTextWidth = Math.max(180, right - nameX - 20 - actionWidth);
        // The name column takes a third of the text space, clamped to between 84 and 150 pixels,
        // or 118 on narrow screens.
        int nameWidth = Math.max(84, Math.min(this.width < 560 ? 118 : 150, availableTextWidth / 3));
        int summaryX = nameX + nameWidth + 10;
        int summaryWidth = Math.max(90, right - summaryX - 10 - actionWidth);
        int upX = summaryX + summaryWidth + 10;
        int downX = upX + moveWidth + gap;
        int pickX = downX + moveWidth + gap;
        return new ListLayout(rowNumberX, nameX, nameWidth, summaryX, summaryWidth, upX, moveWidth, downX, pickX, pickWidth);
    }

    private record ListLayout(
            int rowNumberX,
            int nameX,
            int nameWidth,
            int summaryX,
            int summaryWidth,
            int upX,
            int moveWidth,
            int downX,
            int pickX,
            int pickWidth
    ) {
    }

    private void drawCenteredHeader(GuiGraphicsExtractor guiGraphics, String text, int x, int width, int y) {
        // Centres the label in its column, but a label wider than the column starts at the
        // column's left edge instead of spilling left.
        int headerX = x + Math.max(0, (width - this.font.width(text)) / 2);
        guiGraphics.text(this.font, Component.literal(text), headerX, y, 0xFF9EB1BC, false);
    }

    private void addRenameButton(int x, int y, int width) {
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.rename_profile"), button -> {
                    // Stores the typed text as the selected profile's name, then reloads the box
                    // from what the collection keeps.
                    this.profiles.renameProfile(this.selectedIndex, this.nameBox.getValue());
                    this.syncSelectedName();
                    this.rebuildWidgets();
                })
                .bounds(x, y, width, 20)
                .build());
    }

    private void addDeleteButton(int x, int y, int width) {
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.delete_profile"), button -> {
                    // Whether the active profile is being deleted must be checked before
                    // deleteProfile, since indices shift afterward.
                    boolean deletedActive = this.selectedIndex == this.profiles.activeProfileIndex();
                    this.profiles.deleteProfile(this.selectedIndex);
                    // Keeps the selection in range; for example, deleting index 4 of 5 profiles
                    // leaves the selection at 3.
                    this.selectedIndex = Math.min(this.selectedIndex, this.profiles.profileCount() - 1);
                    if (deletedActive) {
                        // Loads whichever profile the collection reports as active after the
                        // delete into the editor model.
                        this.model.replaceWith(this.profiles.activeProfile().model());
                    }

                    this.syncSelectedName();
                    this.rebuildWidgets();
                })
                .bounds(x, y, width, 20)
                .build())
                .active = this.profiles.canDeleteProfile(this.selectedIndex);
    }

    private int clickedProfileIndex(double mouseX, double mouseY, ListLayout listLayout) {
        // Only the number, name and summary columns count as the row, so the Up, Dn and Pick area
        // is left to the buttons.
        if (mouseX < listLayout.rowNumberX() || mouseX > listLayout.summaryX() + listLayout.summaryWidth()) {
            return -1;
        }

        int rowY = this.listStartY();
        int visibleRows = this.visibleRowCount();
        for (int row = 0; row < visibleRows; row++) {
            int profileIndex = this.scrollOffset + row;
            if (profileIndex >= this.profiles.profileCount()) {
                break;
            }

            // The hit zone is the 20 pixel button band of each 24 pixel row, so clicks in the gaps
            // select nothing.
            if (mouseY >= rowY && mouseY < rowY + 20) {
                return profileIndex;
            }

            rowY += ROW_HEIGHT;
        }

        return -1;
    }
}
