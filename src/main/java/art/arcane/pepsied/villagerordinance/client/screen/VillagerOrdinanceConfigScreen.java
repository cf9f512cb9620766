/*
 * Builds a two-tab settings screen that edits the client and server configuration as string drafts
 * keyed by each entry's key path, and on save parses, sanitizes and writes both to their files.
 * init places the tab and action buttons in a wrapped row. It then walks the selected schema's
 * root entries and non-empty sections, laying out one control and one reset button per row,
 * shifted up by the scroll offset. drawConfigLabels, hoveredEntry and contentHeight repeat that
 * same walk, so all four must keep identical gap, header and row heights or labels, tooltips and
 * scroll limits drift away from the widgets. Toggles, cycles, resets, scrolling and tab switches
 * all change the draft maps or the scroll state and then rebuild every widget from them. Text
 * boxes are the exception: they write into the draft map as the user types.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.ConfigEntrySpec;
import art.arcane.pepsied.villagerordinance.config.ConfigSchema;
import art.arcane.pepsied.villagerordinance.config.ConfigSectionSpec;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;
import org.joml.Vector2ic;

/**
 * Widgets are recreated from the drafts on every rebuild, so any value the user has not saved
 * lives only in the two draft maps.
 */
public final class VillagerOrdinanceConfigScreen extends Screen {
    private static final int ENTRY_INDENT = 14;
    private static final int CONTROL_BUTTON_GAP = 6;
    private static final int ENTRY_RESET_WIDTH = 52;
    private static final int GROUP_RESET_WIDTH = 90;
    /**
     * Height of one entry row, and also the distance one scroll step moves.
     */
    private static final int ROW_HEIGHT = 24;
    private static final int CONTENT_GAP = 12;
    /**
     * Space kept below the scrollable area; the status line is drawn inside it, 28 pixels above
     * the bottom edge.
     */
    private static final int CONTENT_BOTTOM_MARGIN = 44;
    private static final int SECTION_HEADER_HEIGHT = 18;
    private static final int SECTION_GAP = 14;
    /**
     * Colours are ARGB, so the leading byte is the alpha.
     */
    private static final int SECTION_BACKGROUND = 0x7A182127;
    private static final int SECTION_BORDER = 0xCC556C78;
    private static final int SECTION_TEXT = 0xFFF7C65D;
    private static final int TOOLTIP_GAP = 6;
    private static final int TOOLTIP_SCREEN_PADDING = 8;
    private static final int MAX_TOOLTIP_WIDTH = 280;
    /**
     * Passed as the target of the empty trade view handed to the condition editor, because that
     * editor is opened here from settings rather than from a villager.
     */
    private static final VillagerTarget PROFILE_EDITOR_DUMMY_TARGET = new VillagerTarget(
            new UUID(0L, 0L),
            0,
            new VillagerTarget.WorldPosition("minecraft:overworld", 0, 0, 0));

    private final Screen parent;

    private ConfigTab selectedTab = ConfigTab.CLIENT;
    /**
     * The working models: saveConfigs replaces them with the saved results and resetCurrentTab
     * replaces them with defaults.
     */
    private ClientConfigModel clientConfig = VillagerOrdinanceConfigState.client();
    private ServerConfigModel serverConfig = VillagerOrdinanceConfigState.server();
    /**
     * Raw text for each entry keyed by key path, held in LinkedHashMaps built from the schema so
     * edits can be made to them freely.
     */
    private Map<String, String> clientDraftValues;
    private Map<String, String> serverDraftValues;
    /**
     * A blank message draws nothing; statusError picks red over green when it is shown.
     */
    private String statusMessage = "";
    private boolean statusError;
    /**
     * Pixels scrolled down from the top of the content; kept within 0 to maxScrollOffset by
     * clampScrollOffset.
     */
    private int scrollOffset;
    /**
     * Top edge of the scrollable area; init recomputes it from the bottom of the action button
     * rows before it is used.
     */
    private int contentTop = 88;

    public VillagerOrdinanceConfigScreen(Screen parent) {
        super(Component.translatable("screen.villager_ordinance.config"));
        this.parent = parent;
        // Drafts start from the currently loaded models, not from the files.
        clientDraftValues = new LinkedHashMap<>(clientSchema().toDraftValues(clientConfig));
        serverDraftValues = new LinkedHashMap<>(serverSchema().toDraftValues(serverConfig));
    }

    @Override
    protected void init() {
        // The tab row sits at y 36 and the action rows start 28 pixels lower.
        int y = 36;
        int tabY = y;
        y += 28;

        int margin = ResponsiveScreenLayout.margin(width);
        int gap = ResponsiveScreenLayout.gap(width);
        // This early clamp still uses the previous contentTop; the second clamp below runs after
        // contentTop is recomputed and is the one that decides the final offset.
        scrollOffset = clampScrollOffset(scrollOffset);
        // Each tab takes half the free width, clamped to 92–108 pixels; for example, a width of
        // 300 with a margin of 10 and a gap of 4 gives (300-20-4)/2 = 138, so 108.
        int tabWidth = Math.min(108, Math.max(92, (width - margin * 2 - gap) / 2));
        int tabsWidth = tabWidth * 2 + gap;
        int tabsX = Math.max(margin, (width - tabsWidth) / 2);
        Button clientTab = addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.client_tab"),
                        button -> switchTab(ConfigTab.CLIENT))
                .bounds(tabsX, tabY, tabWidth, 20)
                .build());
        // The button for the tab already shown is disabled, so it also reads as the current tab.
        clientTab.active = selectedTab != ConfigTab.CLIENT;
        Button serverTab = addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.server_tab"),
                        button -> switchTab(ConfigTab.SERVER))
                .bounds(tabsX + tabWidth + gap, tabY, tabWidth, 20)
                .build());
        serverTab.active = selectedTab != ConfigTab.SERVER;

        int actionTop = y;
        // The client tab has a fourth slot for the profiles button; either way the save button
        // takes the last slot.
        int[] actionWidths = selectedTab == ConfigTab.CLIENT
                ? new int[]{96, 108, 108, 108}
                : new int[]{96, 108, 108};
        ResponsiveScreenLayout.WrappedRowLayout actionLayout = ResponsiveScreenLayout.wrapRow(margin, width - margin,
                actionTop, 20, gap, CONTROL_BUTTON_GAP, actionWidths);
        ResponsiveScreenLayout.ButtonBounds cancelBounds = actionLayout.at(0);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.cancel"),
                        button -> onClose())
                .bounds(cancelBounds.x(), cancelBounds.y(), cancelBounds.width(), cancelBounds.height())
                .build());
        ResponsiveScreenLayout.ButtonBounds resetBounds = actionLayout.at(1);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.reset_tab"),
                        button -> resetCurrentTab())
                .bounds(resetBounds.x(), resetBounds.y(), resetBounds.width(), resetBounds.height())
                .build());
        if (selectedTab == ConfigTab.CLIENT) {
            ResponsiveScreenLayout.ButtonBounds profilesBounds = actionLayout.at(2);
            addRenderableWidget(Button.builder(
                            Component.translatable("screen.villager_ordinance.profiles"),
                            button -> openConditionProfiles())
                    .bounds(profilesBounds.x(), profilesBounds.y(), profilesBounds.width(), profilesBounds.height())
                    .build());
        }
        // Save is placed by the last laid-out slot, so it stays last whether there are three slots
        // or four.
        ResponsiveScreenLayout.ButtonBounds saveBounds = actionLayout.at(actionLayout.bounds().size() - 1);
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.save_config"),
                        button -> saveConfigs())
                .bounds(saveBounds.x(), saveBounds.y(), saveBounds.width(), saveBounds.height())
                .build());

        // The content starts below however many rows the action buttons wrapped into, so narrow
        // screens push it lower.
        contentTop = actionLayout.bottomY() + CONTENT_GAP;
        scrollOffset = clampScrollOffset(scrollOffset);
        // Controls are built only for the selected tab, which is why the reset helpers can read
        // the defaults from selectedTab.
        initConfigControls(selectedSchema(), selectedDraftValues());
        addScrollButtonsIfNeeded();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Labels and section headers are drawn before super renders the widgets so the buttons sit
        // on top of them; the tooltip comes last so it covers everything.
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(font, title, width / 2, 12, 0xFFEAF4F6);
        guiGraphics.centeredText(font,
                Component.translatable(selectedTab == ConfigTab.CLIENT
                        ? "screen.villager_ordinance.config_client_hint"
                        : "screen.villager_ordinance.config_server_hint"),
                width / 2,
                22,
                0xFFF7C65D);

        drawConfigLabels(guiGraphics, selectedSchema());
        if (!statusMessage.isBlank()) {
            int color = statusError ? 0xFFFF7D7D : 0xFF8FE388;
            guiGraphics.centeredText(font, Component.literal(statusMessage), width / 2, height - 28, color);
        }

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        renderEntryTooltip(guiGraphics, mouseX, mouseY, selectedSchema());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int maxScrollOffset = maxScrollOffset();
        // Outside the content area, or with nothing to scroll, the event goes to the base screen
        // with the horizontal amount zeroed.
        if (maxScrollOffset <= 0 || !isInContentArea(mouseX, mouseY)) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }

        // Only the sign of the wheel amount counts: the cast applies to -signum before
        // multiplying, so any upward scroll gives -24 and any downward scroll gives +24, one row
        // per notch.
        int direction = (int) -Math.signum(verticalAmount) * ROW_HEIGHT;
        int nextOffset = clampScrollOffset(scrollOffset + direction);
        // At either end the clamp returns the same offset, so the event is passed on instead of
        // triggering a rebuild that would change nothing.
        if (nextOffset == scrollOffset) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }

        scrollOffset = nextOffset;
        // Rows are positioned when they are created, so scrolling means rebuilding them all at the
        // new offset.
        rebuildWidgets();
        return true;
    }

    /**
     * Starting at contentTopY, root entries come first, one row each. Each non-empty section then
     * adds a 14-pixel gap, an 18-pixel header holding the group reset button, and one row per
     * entry.
     */
    private void initConfigControls(ConfigSchema<?> schema, Map<String, String> draftValues) {
        ConfigLayout layout = configLayout();
        int y = contentTopY();
        for (ConfigEntrySpec<?> entry : schema.rootEntries()) {
            addEntryControl(entry, y, draftValues, layout);
            y += ROW_HEIGHT;
        }

        for (ConfigSectionSpec<?> section : schema.sections()) {
            // Empty sections take no space at all, here and in every other walk of the layout.
            if (section.entries().isEmpty()) {
                continue;
            }
            y += SECTION_GAP;
            addGroupResetButton(section, y, draftValues, layout);
            y += SECTION_HEADER_HEIGHT;
            for (ConfigEntrySpec<?> entry : section.entries()) {
                addEntryControl(entry, y, draftValues, layout);
                y += ROW_HEIGHT;
            }
        }
    }

    /**
     * Follows the same row walk as initConfigControls so each label lines up with its control;
     * section entries are indented by ENTRY_INDENT.
     */
    private void drawConfigLabels(GuiGraphicsExtractor guiGraphics, ConfigSchema<?> schema) {
        ConfigLayout layout = configLayout();
        int y = contentTopY();
        for (ConfigEntrySpec<?> entry : schema.rootEntries()) {
            drawLabel(guiGraphics, Component.literal(entry.displayName()), y, 0, layout);
            y += ROW_HEIGHT;
        }

        for (ConfigSectionSpec<?> section : schema.sections()) {
            if (section.entries().isEmpty()) {
                continue;
            }
            y += SECTION_GAP;
            drawSection(guiGraphics, Component.literal(section.displayName()), y, layout);
            y += SECTION_HEADER_HEIGHT;
            for (ConfigEntrySpec<?> entry : section.entries()) {
                drawLabel(guiGraphics, Component.literal(entry.displayName()), y, ENTRY_INDENT, layout);
                y += ROW_HEIGHT;
            }
        }
    }

    private void addEntryControl(ConfigEntrySpec<?> entry, int y, Map<String, String> draftValues, ConfigLayout layout) {
        // Every entry gets exactly one value control and then a reset button on the same row.
        switch (entry.valueType()) {
            case BOOLEAN -> addBooleanEntry(entry, y, draftValues, layout);
            case ENUM -> addEnumEntry(entry, y, draftValues, layout);
            case INTEGER, LONG, DOUBLE -> addTextEntry(entry, y, draftValues, layout);
        }
        addEntryResetButton(entry, y, draftValues, layout);
    }

    private void addBooleanEntry(ConfigEntrySpec<?> entry, int y, Map<String, String> draftValues, ConfigLayout layout) {
        // Parses the draft each time it is built, so the button always shows the stored text
        // rather than a value of its own.
        boolean value = false;
        try {
            value = (Boolean) entry.parseRawValue(draftValue(entry, draftValues));
        } catch (IllegalArgumentException ignored) {
            // The field error is surfaced on save; the button falls back to false meanwhile.
        }
        // Clicking stores the opposite of the value shown and rebuilds, which relabels the button.
        addBooleanButton(entry, y, value, newValue -> {
            draftValues.put(entry.keyPath(), Boolean.toString(newValue));
            rebuildWidgets();
        }, layout);
    }

    private void addEnumEntry(ConfigEntrySpec<?> entry, int y, Map<String, String> draftValues, ConfigLayout layout) {
        String rawValue = draftValue(entry, draftValues);
        // If the draft text does not parse, the raw text is shown as the label.
        String label = rawValue;
        try {
            label = enumLabel((Enum<?>) entry.parseRawValue(rawValue));
        } catch (IllegalArgumentException ignored) {
            // Keep the literal value visible when it can't be parsed.
        }
        addCycleButton(y, label, button -> {
            // The next value is computed from the current draft by the entry spec and stored as
            // text; the rebuild then shows its label.
            draftValues.put(entry.keyPath(), entry.nextEnumRawValue(draftValue(entry, draftValues)));
            rebuildWidgets();
        }, layout);
    }

    private void addTextEntry(ConfigEntrySpec<?> entry, int y, Map<String, String> draftValues, ConfigLayout layout) {
        EditBox editBox = new EditBox(font, layout.controlX(), y, layout.controlWidth(), 20, Component.empty());
        editBox.setValue(draftValue(entry, draftValues));
        // Typing updates the draft map directly without rebuilding the screen.
        editBox.setResponder(value -> draftValues.put(entry.keyPath(), value));
        // Allows only what can be typed on the way to a valid number: integer and long fields take
        // digits only, and double fields take digits with at most one dot, for example "3." or
        // ".5". The empty string is allowed so the box can be cleared.
        Minecraft12111ClientCompat.setEditBoxFilter(editBox, value -> switch (entry.valueType()) {
            case BOOLEAN, ENUM -> true;
            case INTEGER, LONG -> value.isEmpty() || value.chars().allMatch(Character::isDigit);
            case DOUBLE -> value.isEmpty() || value.matches("[0-9]*\\.?[0-9]*");
        });
        addRenderableWidget(editBox);
        configureScrollableWidget(editBox);
    }

    private void addEntryResetButton(ConfigEntrySpec<?> entry, int y, Map<String, String> draftValues, ConfigLayout layout) {
        // The default is read from the default model of the selected tab, turned into draft text.
        String defaultValue = defaultDraftValue(entry);
        Button resetButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.reset_entry"),
                        button -> {
                            draftValues.put(entry.keyPath(), defaultValue);
                            rebuildWidgets();
                        })
                .bounds(layout.entryResetX(), y, layout.entryResetWidth(), 20)
                .build());
        // Enabled only while the draft differs from the default text; this state is only refreshed
        // when the screen rebuilds.
        resetButton.active = !defaultValue.equals(draftValue(entry, draftValues));
        configureScrollableWidget(resetButton);
    }

    private void addGroupResetButton(ConfigSectionSpec<?> section, int y, Map<String, String> draftValues, ConfigLayout layout) {
        Button resetButton = addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.reset_group"),
                        button -> {
                            for (ConfigEntrySpec<?> entry : section.entries()) {
                                draftValues.put(entry.keyPath(), defaultDraftValue(entry));
                            }
                            rebuildWidgets();
                        })
                .bounds(layout.groupResetX(), y - 1, layout.groupResetWidth(), 20)
                .build());
        // Active when at least one entry in the section differs from its default.
        resetButton.active = section.entries().stream()
                .anyMatch(entry -> !defaultDraftValue(entry).equals(draftValue(entry, draftValues)));
        configureScrollableWidget(resetButton);
    }

    private void renderEntryTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, ConfigSchema<?> schema) {
        // Nothing is shown when the mouse is not over a visible entry row.
        HoveredConfigEntry hoveredEntry = hoveredEntry(schema, mouseX, mouseY);
        if (hoveredEntry == null) {
            return;
        }

        List<FormattedCharSequence> tooltipLines = new ArrayList<>();
        // Lines wrap at 280 pixels, or at the screen width minus 8 pixels of padding on each side,
        // but never narrower than 96.
        int availableTooltipWidth = Math.min(MAX_TOOLTIP_WIDTH, width - TOOLTIP_SCREEN_PADDING * 2);
        int tooltipWidth = Math.max(96, availableTooltipWidth);
        for (String line : hoveredEntry.entry().tooltipLines()) {
            // Each line from the spec is split on its own, so line breaks in the spec are kept.
            tooltipLines.addAll(font.split(Component.literal(line), tooltipWidth));
        }
        if (!tooltipLines.isEmpty()) {
            guiGraphics.setTooltipForNextFrame(font, tooltipLines, mouseX, mouseY);
        }
    }

    private void saveConfigs() {
        // Both tabs are applied and saved together, whichever tab is on screen.
        try {
            clientConfig = clientSchema().applyDraft(clientConfig, clientDraftValues).sanitized();
            serverConfig = serverSchema().applyDraft(serverConfig, serverDraftValues).sanitized();
            // The saved model returned here is kept, and the drafts are rebuilt from it so the
            // fields show what was actually written after sanitizing.
            clientConfig = VillagerOrdinanceConfigFiles.saveClientConfig(clientConfig);
            serverConfig = VillagerOrdinanceConfigFiles.saveServerConfig(serverConfig);
            syncDraftsFromModels();
            statusMessage = Component.translatable("screen.villager_ordinance.config_saved").getString();
            statusError = false;
            rebuildWidgets();
        } catch (IllegalArgumentException exception) {
            statusMessage = exception.getMessage();
            statusError = true;
        }
    }

    /**
     * Replaces the in-memory model and drafts of the current tab with defaults; nothing is written
     * to a file until save.
     */
    private void resetCurrentTab() {
        if (selectedTab == ConfigTab.CLIENT) {
            clientConfig = ClientConfigModel.defaults();
            clientDraftValues = new LinkedHashMap<>(clientSchema().toDraftValues(clientConfig));
        } else {
            serverConfig = ServerConfigModel.defaults();
            serverDraftValues = new LinkedHashMap<>(serverSchema().toDraftValues(serverConfig));
        }
        statusMessage = "";
        statusError = false;
        scrollOffset = 0;
        rebuildWidgets();
    }

    private void openConditionProfiles() {
        // The save callback stores only the profile list and ignores the model argument.
        minecraft.setScreen(new ConditionEditorScreen(
                this,
                ConditionEditorPersistence.currentModel(),
                ConditionEditorPersistence.currentProfiles(),
                new TradeViewState(PROFILE_EDITOR_DUMMY_TARGET, List.of(), 0, false, false),
                ConditionEditorPersistence.currentProfileName(),
                (model, profiles) -> ConditionEditorPersistence.saveProfiles(profiles)));
    }

    /**
     * Drafts are kept per tab, so unsaved edits on the other tab survive a switch.
     */
    private void switchTab(ConfigTab tab) {
        selectedTab = tab;
        statusMessage = "";
        statusError = false;
        scrollOffset = 0;
        rebuildWidgets();
    }

    private void syncDraftsFromModels() {
        clientDraftValues = new LinkedHashMap<>(clientSchema().toDraftValues(clientConfig));
        serverDraftValues = new LinkedHashMap<>(serverSchema().toDraftValues(serverConfig));
    }

    private void drawLabel(GuiGraphicsExtractor guiGraphics, Component label, int y, int indent, ConfigLayout layout) {
        // A label is drawn only if a line of text fits wholly between contentTop and
        // contentBottomY.
        if (!isYVisible(y, font.lineHeight)) {
            return;
        }
        guiGraphics.text(font, label, layout.labelX() + indent, y + 6, 0xFF9EB1BC, false);
    }

    private void drawSection(GuiGraphicsExtractor guiGraphics, Component label, int y, ConfigLayout layout) {
        if (!isYVisible(y, SECTION_HEADER_HEIGHT)) {
            return;
        }
        // The header box starts 8 pixels left of the labels and reaches whichever is further
        // right, the controls or the group reset button.
        int sectionX = layout.labelX() - 8;
        int sectionWidth = layout.sectionRight() - sectionX;
        guiGraphics.fill(sectionX, y, sectionX + sectionWidth, y + SECTION_HEADER_HEIGHT, SECTION_BACKGROUND);
        guiGraphics.outline(sectionX, y, sectionWidth, SECTION_HEADER_HEIGHT, SECTION_BORDER);
        guiGraphics.text(font, label, layout.labelX(), y + 5, SECTION_TEXT, false);
    }

    private void addBooleanButton(ConfigEntrySpec<?> entry, int y, boolean value, Consumer<Boolean> setter, ConfigLayout layout) {
        AbstractWidget widget = addRenderableWidget(Button.builder(
                        booleanLabel(entry, value),
                        button -> setter.accept(!value))
                .bounds(layout.controlX(), y, layout.controlWidth(), 20)
                .build());
        configureScrollableWidget(widget);
    }

    private void addCycleButton(int y, String label, Button.OnPress onPress, ConfigLayout layout) {
        AbstractWidget widget = addRenderableWidget(Button.builder(Component.literal(label), onPress)
                .bounds(layout.controlX(), y, layout.controlWidth(), 20)
                .build());
        configureScrollableWidget(widget);
    }

    /**
     * Up and down buttons, stacked one row apart at the top right of the content area, appear only
     * when the content is taller than the visible area.
     */
    private void addScrollButtonsIfNeeded() {
        int maxScrollOffset = maxScrollOffset();
        if (maxScrollOffset <= 0) {
            return;
        }

        int margin = ResponsiveScreenLayout.margin(width);
        int scrollX = width - margin - 20;
        int scrollY = contentTop;
        Button upButton = addRenderableWidget(Button.builder(
                        Component.literal("^"),
                        button -> {
                            scrollOffset = clampScrollOffset(scrollOffset - ROW_HEIGHT);
                            rebuildWidgets();
                        })
                .bounds(scrollX, scrollY, 20, 20)
                .build());
        // Each arrow is disabled at its own end of the range.
        upButton.active = scrollOffset > 0;

        Button downButton = addRenderableWidget(Button.builder(
                        Component.literal("v"),
                        button -> {
                            scrollOffset = clampScrollOffset(scrollOffset + ROW_HEIGHT);
                            rebuildWidgets();
                        })
                .bounds(scrollX, scrollY + ROW_HEIGHT, 20, 20)
                .build());
        downButton.active = scrollOffset < maxScrollOffset;
    }

    private void configureScrollableWidget(AbstractWidget widget) {
        // A widget that does not fit wholly in the visible area is hidden and made inactive, so
        // clipped rows cannot be clicked even though they still exist.
        boolean visible = isYVisible(widget.getY(), widget.getHeight());
        widget.visible = visible;
        if (!visible) {
            widget.active = false;
        }
    }

    /**
     * Repeats the row walk of initConfigControls, skipping section headers, and returns the first
     * entry whose visible row holds the mouse.
     */
    private HoveredConfigEntry hoveredEntry(ConfigSchema<?> schema, double mouseX, double mouseY) {
        int y = contentTopY();
        for (ConfigEntrySpec<?> entry : schema.rootEntries()) {
            if (isMouseOverEntry(mouseX, mouseY, y)) {
                return new HoveredConfigEntry(entry, y);
            }
            y += ROW_HEIGHT;
        }

        for (ConfigSectionSpec<?> section : schema.sections()) {
            if (section.entries().isEmpty()) {
                continue;
            }
            y += SECTION_GAP;
            y += SECTION_HEADER_HEIGHT;
            for (ConfigEntrySpec<?> entry : section.entries()) {
                if (isMouseOverEntry(mouseX, mouseY, y)) {
                    return new HoveredConfigEntry(entry, y);
                }
                y += ROW_HEIGHT;
            }
        }
        return null;
    }

    private String draftValue(ConfigEntrySpec<?> entry, Map<String, String> draftValues) {
        // A key missing from the map reads as an empty string, which then fails to parse in the
        // boolean and enum handlers.
        return draftValues.getOrDefault(entry.keyPath(), "");
    }

    private String defaultDraftValue(ConfigEntrySpec<?> entry) {
        return switch (selectedTab) {
            case CLIENT -> defaultDraftValue(entry, ClientConfigModel.defaults());
            case SERVER -> defaultDraftValue(entry, ServerConfigModel.defaults());
        };
    }

    @SuppressWarnings("unchecked")
    private <C> String defaultDraftValue(ConfigEntrySpec<?> entry, C defaults) {
        ConfigEntrySpec<C> typedEntry = (ConfigEntrySpec<C>) entry;
        return typedEntry.draftValue(defaults);
    }

    private ConfigSchema<ClientConfigModel> clientSchema() {
        return VillagerOrdinanceConfigSchemas.client();
    }

    private ConfigSchema<ServerConfigModel> serverSchema() {
        return VillagerOrdinanceConfigSchemas.server();
    }

    private ConfigSchema<?> selectedSchema() {
        return selectedTab == ConfigTab.CLIENT ? clientSchema() : serverSchema();
    }

    private Map<String, String> selectedDraftValues() {
        return selectedTab == ConfigTab.CLIENT ? clientDraftValues : serverDraftValues;
    }

    private int contentTopY() {
        // Where the first row goes once scrolled; it goes above contentTop as scrollOffset grows.
        return contentTop - scrollOffset;
    }

    private int contentBottomY() {
        return height - CONTENT_BOTTOM_MARGIN;
    }

    private boolean isYVisible(int y, int height) {
        // A span counts as visible only if it lies wholly between contentTop and contentBottomY.
        return y >= contentTop && y + height <= contentBottomY();
    }

    private boolean isInContentArea(double mouseX, double mouseY) {
        return mouseX >= 0.0D
                && mouseX <= width
                && mouseY >= contentTop
                && mouseY <= contentBottomY();
    }

    private boolean isMouseOverEntry(double mouseX, double mouseY, int y) {
        ConfigLayout layout = configLayout();
        // The hit box runs from the label's left edge to the right edge of the value control, over
        // the 20-pixel control height; the reset button is not part of it.
        return isYVisible(y, 20)
                && mouseX >= layout.labelX()
                && mouseX <= layout.controlRight()
                && mouseY >= y
                && mouseY <= y + 20;
    }

    private int maxScrollOffset() {
        // For example, 3 root entries plus one section of 4 give 72 + 14 + 18 + 96 = 200 pixels of
        // content. With a height of 240 and a contentTop of 100 the visible height is 96, so the
        // offset can reach 104.
        return Math.max(0, contentHeight() - visibleContentHeight());
    }

    private int visibleContentHeight() {
        // At least one row's height is always treated as visible, even when the bottom margin
        // would leave less.
        return Math.max(ROW_HEIGHT, contentBottomY() - contentTop);
    }

    private int contentHeight() {
        // Must add up the same heights that initConfigControls steps through, or the last rows
        // become unreachable or the scroll runs past the end.
        int height = selectedSchema().rootEntries().size() * ROW_HEIGHT;
        for (ConfigSectionSpec<?> section : selectedSchema().sections()) {
            if (!section.entries().isEmpty()) {
                height += SECTION_GAP + SECTION_HEADER_HEIGHT + section.entries().size() * ROW_HEIGHT;
            }
        }
        return height;
    }

    private int clampScrollOffset(int value) {
        return Math.max(0, Math.min(maxScrollOffset(), value));
    }

    /**
     * Lays the row out from the right edge: reset button, a 6-pixel gap, then the control, with
     * labels taking the space on the left. For example, a width of 600 with a margin of 20 gives
     * right = 550, a control width of min(188, 530·2/5 = 212) = 188, controlX = 550-52-6-188 =
     * 304, entryResetX = 498 and groupResetX = 460.
     */
    private ConfigLayout configLayout() {
        int margin = ResponsiveScreenLayout.margin(width);
        // The extra 30 pixels leave room on the right for the 20-pixel scroll buttons.
        int rightInset = margin + 30;
        int right = width - rightInset;
        // Below a width of 560 the reset buttons and the minimum label width shrink to fit
        // narrower screens.
        int entryResetWidth = width < 560 ? 44 : ENTRY_RESET_WIDTH;
        int groupResetWidth = width < 560 ? 72 : GROUP_RESET_WIDTH;
        int minimumLabelWidth = width < 560 ? 132 : 180;
        int contentWidth = right - margin;
        int controlBlockWidth = Math.max(220, contentWidth);
        int preferredControlWidth = Math.min(188, controlBlockWidth * 2 / 5);
        int maximumControlWidth = Math.max(96, controlBlockWidth - entryResetWidth - CONTROL_BUTTON_GAP - minimumLabelWidth);
        // The control never drops below 96 pixels, even if that eats into the label space.
        int controlWidth = Math.max(96, Math.min(preferredControlWidth, maximumControlWidth));
        int controlX = right - entryResetWidth - CONTROL_BUTTON_GAP - controlWidth;
        int entryResetX = right - entryResetWidth;
        int groupResetX = right - groupResetWidth;
        int sectionRight = Math.max(controlX + controlWidth, groupResetX + groupResetWidth);
        return new ConfigLayout(margin, controlX, controlWidth, controlX + controlWidth,
                entryResetX, entryResetWidth, groupResetX, groupResetWidth, sectionRight);
    }

    private static Component booleanLabel(ConfigEntrySpec<?> entry, boolean value) {
        return switch (entry.booleanDisplayStyle()) {
            case TRUE_FALSE -> Component.translatable(value
                    ? "screen.villager_ordinance.true"
                    : "screen.villager_ordinance.false");
            case ENABLED_DISABLED -> Component.translatable(value
                    ? "screen.villager_ordinance.enabled"
                    : "screen.villager_ordinance.disabled");
        };
    }

    private static String enumLabel(Enum<?> value) {
        // Turns a constant name into title-case words, for example MOST_RECENT becomes "Most
        // Recent".
        String[] parts = value.name().toLowerCase(Locale.ROOT).split("_");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1));
        }
        return builder.toString();
    }

    private enum ConfigTab {
        CLIENT,
        SERVER
    }

    /**
     * Pixel positions for one layout pass; configLayout rebuilds it from the current width each
     * time it is called.
     */
    private record ConfigLayout(
            int labelX,
            int controlX,
            int controlWidth,
            int controlRight,
            int entryResetX,
            int entryResetWidth,
            int groupResetX,
            int groupResetWidth,
            int sectionRight
    ) {
    }

    private record HoveredConfigEntry(ConfigEntrySpec<?> entry, int y) {
    }

    /**
     * Places a tooltip below an entry row rather than at the mouse, flipping it above the row when
     * there is no room below.
     */
    private final class ConfigEntryTooltipPositioner implements ClientTooltipPositioner {
        private final int entryY;
        private final int anchorX;

        private ConfigEntryTooltipPositioner(int entryY, int anchorX) {
            this.entryY = entryY;
            this.anchorX = anchorX;
        }

        @Override
        public Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth, int tooltipHeight) {
            // The x position starts 12 pixels right of the anchor but is kept inside the padding;
            // for example, an anchor of 300, a screen width of 400 and a tooltip width of 150 give
            // min(312, 242) = 242.
            int x = Math.min(Math.max(TOOLTIP_SCREEN_PADDING, anchorX + 12), Math.max(TOOLTIP_SCREEN_PADDING, screenWidth - tooltipWidth - TOOLTIP_SCREEN_PADDING));
            int y = entryY + ROW_HEIGHT + TOOLTIP_GAP;
            // Overflowing the bottom moves the tooltip above the row. If that overflows the top
            // too, it goes back below the row, pushed up just far enough to fit on screen.
            if (y + tooltipHeight > screenHeight - TOOLTIP_SCREEN_PADDING) {
                y = entryY - tooltipHeight - TOOLTIP_GAP;
                if (y < TOOLTIP_SCREEN_PADDING) {
                    y = Math.min(Math.max(TOOLTIP_SCREEN_PADDING, entryY + ROW_HEIGHT + TOOLTIP_GAP), Math.max(TOOLTIP_SCREEN_PADDING, screenHeight - tooltipHeight - TOOLTIP_SCREEN_PADDING));
                }
            }
            return new Vector2i(x, y);
        }
    }
}
