/*
 * Edits one filter of a condition entry and returns to the ConditionEntryEditScreen it came from
 * through reopenFromChild. Every control writes straight into the shared ConditionFilterState and
 * then calls rebuildWidgets, which reruns init so that button text, row positions and active
 * states are read again from the filter. Layout is worked out twice: init places the controls and
 * drawFieldLabels places the matching labels with the same row arithmetic, so any change to one
 * must be made in the other. An open field dropdown pushes every row below it down, and the value
 * area takes one of four forms depending on the selected field.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEntryState;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionFilterState;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;

/**
 * The text for each row is drawn by drawFieldLabels in the LABEL_X column, and the widgets sit in
 * the CONTROL_X column.
 */
public final class ConditionFilterEditScreen extends Screen {
    private static final int LABEL_X = 40;
    private static final int CONTROL_X = 210;
    private static final int CONTROL_WIDTH = 220;
    /**
     * Vertical step between rows. Each control is 20 pixels high, which leaves an 8 pixel gap.
     */
    private static final int ROW_HEIGHT = 28;
    /**
     * Each dropdown option takes 20 pixels plus DROPDOWN_GAP, so 22 pixels per option.
     */
    private static final int DROPDOWN_OPTION_HEIGHT = 20;
    private static final int DROPDOWN_GAP = 2;

    private final ConditionEntryEditScreen parent;
    private final ConditionEntryState condition;
    private final int fieldIndex;
    /**
     * Fetched once at construction. All widgets read and mutate this same object across rebuilds,
     * so edits are live rather than staged.
     */
    private final ConditionFilterState filter;
    /**
     * Kept as an instance field so the open or closed state survives rebuildWidgets. It starts
     * closed.
     */
    private boolean fieldDropdownOpen;

    public ConditionFilterEditScreen(ConditionEntryEditScreen parent, ConditionEntryState condition, int fieldIndex) {
        super(Component.translatable("screen.villager_ordinance.edit_field", fieldIndex + 1));
        this.parent = parent;
        this.condition = condition;
        this.fieldIndex = fieldIndex;
        this.filter = condition.filter(fieldIndex);
    }

    @Override
    protected void init() {
        // Cancel and Done sit on this row. Both only call onClose, because every edit has already
        // been written to the filter.
        int top = 36;
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.cancel"),
                        button -> this.onClose())
                .bounds(LABEL_X, top, 96, 20)
                .build());
        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.done"),
                        button -> this.onClose())
                .bounds(this.width - 96 - 40, top, 96, 20)
                .build());

        // The field row lands at 36 + 42 = 78, which must stay equal to the starting y hard-coded
        // in drawFieldLabels.
        int y = top + 42;
        int fieldY = y;
        this.addFieldDropdownButton(fieldY);
        // With the dropdown closed, the Use row lands at 78 + 28 = 106. With it open, it moves
        // down by 22 pixels per ConditionField value.
        y = nextControlYAfterField(fieldY);
        this.addLabeledButton(y, Component.literal("Use"), Component.literal(filter.enabled() ? "On" : "Off"), button -> {
            filter.toggleEnabled();
            this.rebuildWidgets();
        });
        y += ROW_HEIGHT;
        this.addLabeledButton(y, Component.literal("Must Be Met"), Component.literal(filter.mustBeMet() ? "Enabled" : "Disabled"), button -> {
            filter.toggleMustBeMet();
            this.rebuildWidgets();
        });
        y += ROW_HEIGHT;
        this.addLabeledButton(y, Component.literal("NOT"), Component.literal(filter.negated() ? "Enabled" : "Disabled"), button -> {
            filter.toggleNegated();
            this.rebuildWidgets();
        });
        y += ROW_HEIGHT;
        this.addLabeledButton(y, Component.literal("Compare"), Component.literal(filter.comparisonLabel()), button -> {
            filter.cycleComparison();
            this.rebuildWidgets();
        });
        y += ROW_HEIGHT;
        this.addValueControl(y);

        // With the dropdown closed and a single-row value section, the rows run Use 106, Must Be
        // Met 134, NOT 162, Compare 190 and value 218, and this line gives 218 + 28 + 10 = 256 for
        // Delete.
        y += this.valueSectionHeight() + 10;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.delete_field"), button -> {
            // The filter is removed before going back, so the parent reopens without it and this
            // screen's filter reference is no longer part of the condition.
            condition.removeFilter(fieldIndex);
            parent.reopenFromChild();
        }).bounds(LABEL_X, y, 160, 20).build());

        // The options fill the vertical space that nextControlYAfterField reserved below the field
        // button. They are only built when the dropdown is open.
        this.addFieldDropdownOptions(fieldY);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters here. Background, title (y 12) and the filter summary (y 24) come
        // first, then row labels and the wrapped hint 50 pixels above the bottom, and super draws
        // the widgets on top.
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 12, 0xFFEAF4F6);
        guiGraphics.centeredText(this.font, Component.literal(filter.summary()), this.width / 2, 24, 0xFFF7C65D);
        this.drawFieldLabels(guiGraphics);
        guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.condition_edit_hint"),
                LABEL_X,
                this.height - 50,
                this.width - LABEL_X * 2,
                0xFF9EB1BC);
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        // Escape, Cancel and Done all end here, so closing always returns to the parent screen
        // rather than leaving the menu.
        parent.reopenFromChild();
    }

    /**
     * Places a 20-pixel button in the control column at row y. The row's caption is drawn by
     * drawFieldLabels, not by this method.
     */
    private void addLabeledButton(int y, Component label, Component buttonLabel, Button.OnPress onPress) {
        this.addRenderableWidget(Button.builder(buttonLabel, onPress)
                .bounds(CONTROL_X, y, CONTROL_WIDTH, 20)
                .build());
    }

    private void addFieldDropdownButton(int y) {
        this.addRenderableWidget(Button.builder(fieldDropdownLabel(), button -> {
                    // Toggling alone is not enough. The rebuild moves every row below by
                    // dropdownExtraHeight and adds or drops the option buttons.
                    fieldDropdownOpen = !fieldDropdownOpen;
                    this.rebuildWidgets();
                })
                .bounds(CONTROL_X, y, CONTROL_WIDTH, 20)
                .build());
    }

    private void addFieldDropdownOptions(int y) {
        if (!fieldDropdownOpen) {
            return;
        }
        List<ConditionField> fields = List.of(ConditionField.values());
        // Option i sits at y + 22 + i × 22, so with y = 78 the first option is at 100 and the
        // second at 122, directly under the field button.
        for (int index = 0; index < fields.size(); index++) {
            ConditionField field = fields.get(index);
            Button optionButton = this.addRenderableWidget(Button.builder(Component.literal(ConditionFilterState.labelForField(field)), button -> {
                        filter.setField(field);
                        // Choosing a field also switches the filter on and closes the dropdown.
                        filter.setEnabled(true);
                        fieldDropdownOpen = false;
                        this.rebuildWidgets();
                    })
                    .bounds(CONTROL_X, y + 20 + DROPDOWN_GAP + index * (DROPDOWN_OPTION_HEIGHT + DROPDOWN_GAP), CONTROL_WIDTH, 20)
                    .build());
            // The option for the field already selected is shown but cannot be pressed.
            optionButton.active = field != filter.field();
        }
    }

    private Component fieldDropdownLabel() {
        // The arrow suffix shows whether the dropdown is open (" ^") or closed (" v").
        return Component.literal(filter.fieldLabel() + (fieldDropdownOpen ? " ^" : " v"));
    }

    private void addValueControl(int y) {
        // Visibility has two states. A current value of "VISIBLE" becomes "LOCKED", and any other
        // value, including the default from valueOrDefault, becomes "VISIBLE".
        if (filter.field() == ConditionField.VISIBILITY) {
            this.addRenderableWidget(Button.builder(Component.literal(filter.displayValue()), button -> {
                        filter.setValue("VISIBLE".equals(filter.valueOrDefault()) ? "LOCKED" : "VISIBLE");
                        filter.setEnabled(true);
                        this.rebuildWidgets();
                    })
                    .bounds(CONTROL_X, y, CONTROL_WIDTH, 20)
                    .build());
            return;
        }
        // NBT path matching uses two stacked boxes, path and expected value, so valueSectionHeight
        // reserves two rows. The responders write to the filter on every keystroke.
        if (this.showsNbtPathControls()) {
            EditBox pathEditBox = new EditBox(this.font, CONTROL_X, y, CONTROL_WIDTH, 20, Component.literal("NBT Path"));
            pathEditBox.setValue(filter.nbtPathValue());
            pathEditBox.setHint(Component.literal("Effects[0].EffectId"));
            pathEditBox.setResponder(filter::setNbtPathValue);
            this.addRenderableWidget(pathEditBox);

            EditBox valueEditBox = new EditBox(this.font, CONTROL_X, y + ROW_HEIGHT, CONTROL_WIDTH, 20, Component.literal("Match Value"));
            valueEditBox.setValue(filter.nbtExpectedValue());
            valueEditBox.setHint(Component.literal("minecraft:saturation"));
            valueEditBox.setResponder(filter::setNbtExpectedValue);
            this.addRenderableWidget(valueEditBox);
            return;
        }
        // Only an empty string or all digits can be typed. When the filter does not require a
        // value, the box stays visible but read-only.
        if (filter.numericField()) {
            EditBox editBox = new EditBox(this.font, CONTROL_X, y, CONTROL_WIDTH, 20, Component.literal(filter.field().name()));
            editBox.setValue(filter.value());
            Minecraft12111ClientCompat.setEditBoxFilter(editBox, value -> value.isEmpty() || value.chars().allMatch(Character::isDigit));
            editBox.setResponder(filter::setValue);
            editBox.setEditable(filter.requiresValue());
            this.addRenderableWidget(editBox);
            return;
        }

        // Any other field gets a button that opens an identifier picker. It is inactive when no
        // value is required.
        Button valueButton = this.addRenderableWidget(Button.builder(Component.literal(pickerButtonLabel()), button -> this.openPicker())
                .bounds(CONTROL_X, y, CONTROL_WIDTH, 20)
                .build());
        valueButton.active = filter.requiresValue();

        // The extra level box accepts an empty string, meaning any level, or digits that parse to
        // more than zero. So "7" and "007" pass, while "0" fails, and so does a digit string too
        // large for an int, because parseInt throws.
        if (this.showsEnchantmentLevelControl()) {
            EditBox levelEditBox = new EditBox(this.font, CONTROL_X, y + ROW_HEIGHT, CONTROL_WIDTH, 20, Component.literal("Min Level (Optional)"));
            levelEditBox.setValue(filter.enchantmentMinimumLevelValue());
            levelEditBox.setHint(Component.literal("Any"));
            Minecraft12111ClientCompat.setEditBoxFilter(levelEditBox, value -> {
                if (value.isEmpty()) {
                    return true;
                }
                if (!value.chars().allMatch(Character::isDigit)) {
                    return false;
                }
                return isPositiveInteger(value);
            });
            levelEditBox.setResponder(filter::setEnchantmentMinimumLevel);
            this.addRenderableWidget(levelEditBox);
        }
    }

    private void drawFieldLabels(GuiGraphicsExtractor guiGraphics) {
        // Must match the field row y that init computes (36 + 42). Each step below mirrors the one
        // in init so labels line up with their controls.
        int y = 78;
        this.drawLabel(guiGraphics, "Field", y);
        y = nextControlYAfterField(y);
        this.drawLabel(guiGraphics, "Use", y);
        y += ROW_HEIGHT;
        this.drawLabel(guiGraphics, "Must Be Met", y);
        y += ROW_HEIGHT;
        this.drawLabel(guiGraphics, "NOT", y);
        y += ROW_HEIGHT;
        this.drawLabel(guiGraphics, "Compare", y);
        y += ROW_HEIGHT;
        this.drawLabel(guiGraphics, primaryValueLabel(), y);
        // These extra labels mirror the second row counted by valueSectionHeight for the NBT and
        // enchantment cases.
        if (this.showsNbtPathControls()) {
            y += ROW_HEIGHT;
            this.drawLabel(guiGraphics, "Value", y);
        }
        if (this.showsEnchantmentLevelControl()) {
            y += ROW_HEIGHT;
            this.drawLabel(guiGraphics, "Min Level (Optional)", y);
        }
    }

    private void drawLabel(GuiGraphicsExtractor guiGraphics, String label, int y) {
        // The 6 pixel offset puts the text roughly level with the middle of the 20-pixel control
        // beside it.
        guiGraphics.text(this.font, Component.literal(label), LABEL_X, y + 6, 0xFF9EB1BC, false);
    }

    private int nextControlYAfterField(int fieldY) {
        return fieldY + ROW_HEIGHT + this.dropdownExtraHeight();
    }

    private int dropdownExtraHeight() {
        if (!fieldDropdownOpen) {
            return 0;
        }
        // For example, 10 fields would add 10 × 22 = 220 pixels.
        return ConditionField.values().length * (DROPDOWN_OPTION_HEIGHT + DROPDOWN_GAP);
    }

    private int valueSectionHeight() {
        if (this.showsNbtPathControls()) {
            // Both two-row cases need requiresValue to be true. Otherwise the value section is a
            // single row, which the Delete button position relies on.
            return ROW_HEIGHT * 2;
        }
        return ROW_HEIGHT + (this.showsEnchantmentLevelControl() ? ROW_HEIGHT : 0);
    }

    private boolean showsEnchantmentLevelControl() {
        return filter.field() == ConditionField.SELL_ITEM_ENCHANTMENT && filter.requiresValue();
    }

    private boolean showsNbtPathControls() {
        return filter.field() == ConditionField.SELL_ITEM_NBT_PATH && filter.requiresValue();
    }

    private String primaryValueLabel() {
        if (this.showsNbtPathControls()) {
            return "Path";
        }
        return "Value";
    }

    private String pickerButtonLabel() {
        if (filter.field() == ConditionField.SELL_ITEM_ENCHANTMENT) {
            return filter.enchantmentDisplayId();
        }
        if (filter.field() == ConditionField.SELL_ITEM_EFFECT) {
            return filter.effectDisplayId();
        }
        return filter.displayValue();
    }

    /**
     * Catches the NumberFormatException that parseInt throws on int overflow, so an over-long
     * digit string is rejected instead of crashing the filter callback.
     */
    private static boolean isPositiveInteger(String value) {
        try {
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException exception) {
            return false;
        }
    }

    /**
     * Opens one of three identifier pickers with this screen as parent, each listing registry ids
     * sorted as strings. Every callback switches the filter on, and a null identifier sets the
     * comparison to IS_EMPTY.
     */
    private void openPicker() {
        if (filter.field() == ConditionField.SELL_ITEM_ENCHANTMENT) {
            this.minecraft.setScreen(new IdentifierPickerScreen(
                    this,
                    Component.translatable("screen.villager_ordinance.pick_enchantment"),
                    Minecraft12111Compat.registeredEnchantmentIds().stream().map(Object::toString).sorted().toList(),
                    identifier -> {
                        // Besides the IS_EMPTY case, a chosen enchantment sets CONTAINS, stores
                        // the id and seeds the minimum level from
                        // ConditionFilterState.defaultEnchantmentMinimumLevel. A null choice
                        // clears the minimum level.
                        if (identifier == null) {
                            filter.setComparison(ConditionComparison.IS_EMPTY);
                            filter.setEnchantmentMinimumLevel("");
                        } else {
                            filter.setComparison(ConditionComparison.CONTAINS);
                            filter.setEnchantmentIdValue(identifier);
                            filter.setEnchantmentMinimumLevel(ConditionFilterState.defaultEnchantmentMinimumLevel(identifier));
                        }
                        filter.setEnabled(true);
                    },
                    Component.translatable("screen.villager_ordinance.select_empty"),
                    null,
                    Component.translatable("screen.villager_ordinance.search_hint_enchantment"),
                    ConditionFilterState::displayEnchantmentNameWithMaxLevel
            ));
            return;
        }
        if (filter.field() == ConditionField.SELL_ITEM_EFFECT) {
            this.minecraft.setScreen(new IdentifierPickerScreen(
                    this,
                    Component.translatable("screen.villager_ordinance.pick_effect"),
                    BuiltInRegistries.MOB_EFFECT.keySet().stream().map(Object::toString).sorted().toList(),
                    identifier -> {
                        // The effect picker has no level to reset, so it only switches between
                        // IS_EMPTY and CONTAINS plus the effect id.
                        if (identifier == null) {
                            filter.setComparison(ConditionComparison.IS_EMPTY);
                        } else {
                            filter.setComparison(ConditionComparison.CONTAINS);
                            filter.setEffectIdValue(identifier);
                        }
                        filter.setEnabled(true);
                    },
                    Component.translatable("screen.villager_ordinance.select_empty"),
                    null,
                    Component.translatable("screen.villager_ordinance.search_hint_effect")
            ));
            return;
        }
        this.minecraft.setScreen(new IdentifierPickerScreen(
                this,
                Component.translatable("screen.villager_ordinance.pick_item"),
                this.itemIds(),
                identifier -> {
                    // Returns early so an empty selection keeps the previous item value and
                    // changes only the comparison.
                    if (identifier == null) {
                        filter.setComparison(ConditionComparison.IS_EMPTY);
                        filter.setEnabled(true);
                        return;
                    }
                    // Picking an item stores its id as the value and sets the comparison to
                    // EQUALS.
                    filter.setValue(identifier);
                    filter.setComparison(ConditionComparison.EQUALS);
                    filter.setEnabled(true);
                },
                Component.translatable("screen.villager_ordinance.select_empty"),
                "minecraft:emerald",
                Component.translatable("screen.villager_ordinance.search_hint_item")));
    }

    /**
     * Lists every registered item id except "minecraft:air", sorted alphabetically as strings.
     */
    private List<String> itemIds() {
        return BuiltInRegistries.ITEM.keySet().stream()
                .map(Object::toString)
                .filter(id -> !"minecraft:air".equals(id))
                .sorted()
                .toList();
    }

}
