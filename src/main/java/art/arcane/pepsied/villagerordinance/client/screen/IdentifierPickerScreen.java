/*
 * Lets the user pick one identifier from a fixed list, using a search box and ten result buttons
 * per page. The choice goes to the onSelect callback and the parent screen is shown again. Every
 * change in the search box resets to the first page and calls refreshResults. That method filters
 * entries by a case-insensitive substring match on the full identifier, the part after its first
 * colon, or its display label. It then sorts them, clamps the page, and relabels, shows or hides
 * the fixed result buttons. An optional empty-selection button passes null to the callback. Cancel
 * and closing return without calling it.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionFilterState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public final class IdentifierPickerScreen extends Screen {
    /**
     * Ten buttons are built in init and reused for every page; the page number only changes which
     * filtered entries they show.
     */
    private static final int RESULTS_PER_PAGE = 10;

    private final Screen parent;
    private final List<String> entries;
    private final Consumer<String> onSelect;
    private final Component emptySelectionLabel;
    /**
     * When this entry matches the current query, it sorts ahead of all others.
     */
    private final String pinnedEntry;
    private final Component searchHint;
    /**
     * Maps an identifier to its button label and is also searched. When it is null,
     * ConditionFilterState.displayIdentifier is used instead.
     */
    private final Function<String, String> displayLabelProvider;
    private final List<Button> resultButtons = new ArrayList<>();

    private EditBox searchBox;
    private Button previousButton;
    private Button nextButton;
    private Button emptyButton;

    private List<String> filteredEntries = List.of();
    private int page;

    public IdentifierPickerScreen(
            Screen parent,
            Component title,
            List<String> entries,
            Consumer<String> onSelect,
            Component emptySelectionLabel,
            String pinnedEntry) {
        // The shorter constructors fill in the default translated search hint, a null label
        // provider, or both.
        this(parent, title, entries, onSelect, emptySelectionLabel, pinnedEntry, Component.translatable("screen.villager_ordinance.search_hint"), null);
    }

    public IdentifierPickerScreen(
            Screen parent,
            Component title,
            List<String> entries,
            Consumer<String> onSelect,
            Component emptySelectionLabel,
            String pinnedEntry,
            Component searchHint) {
        this(parent, title, entries, onSelect, emptySelectionLabel, pinnedEntry, searchHint, null);
    }

    public IdentifierPickerScreen(
            Screen parent,
            Component title,
            List<String> entries,
            Consumer<String> onSelect,
            Component emptySelectionLabel,
            String pinnedEntry,
            Function<String, String> displayLabelProvider) {
        this(parent, title, entries, onSelect, emptySelectionLabel, pinnedEntry, Component.translatable("screen.villager_ordinance.search_hint"), displayLabelProvider);
    }

    public IdentifierPickerScreen(
            Screen parent,
            Component title,
            List<String> entries,
            Consumer<String> onSelect,
            Component emptySelectionLabel,
            String pinnedEntry,
            Component searchHint,
            Function<String, String> displayLabelProvider) {
        super(title);
        this.parent = Objects.requireNonNull(parent, "parent");
        // The entries are copied into an unmodifiable list, so later changes to the caller's list
        // do not affect the picker.
        this.entries = List.copyOf(entries);
        this.onSelect = Objects.requireNonNull(onSelect, "onSelect");
        // A null empty-selection label hides and disables the empty button. A null pinned entry
        // pins nothing, and a null search hint draws no hint line.
        this.emptySelectionLabel = emptySelectionLabel;
        this.pinnedEntry = pinnedEntry;
        this.searchHint = searchHint;
        this.displayLabelProvider = displayLabelProvider;
    }

    @Override
    protected void init() {
        // Everything sits in a 360-pixel column centred on the screen. Result rows start at top +
        // 56 and step by 22, so the ten rows span y = 82 to 300.
        int left = this.width / 2 - 180;
        int top = 26;

        this.searchBox = new EditBox(this.font, left, top, 360, 20, Component.translatable("screen.villager_ordinance.search"));
        this.searchBox.setResponder(ignored -> {
            this.page = 0;
            this.refreshResults();
        });
        this.addRenderableWidget(this.searchBox);

        this.emptyButton = this.addRenderableWidget(Button.builder(
                        this.emptySelectionLabel == null ? Component.empty() : this.emptySelectionLabel,
                        button -> this.select(null))
                .bounds(left, top + 26, 172, 20)
                .build());
        this.emptyButton.visible = this.emptySelectionLabel != null;
        this.emptyButton.active = this.emptySelectionLabel != null;

        this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.cancel"),
                        button -> this.onClose())
                .bounds(left + 188, top + 26, 172, 20)
                .build());

        int rowY = top + 56;
        // Old buttons are dropped so that a repeated init does not leave stale buttons in the list
        // that refreshResults walks.
        this.resultButtons.clear();
        for (int index = 0; index < RESULTS_PER_PAGE; index++) {
            // Each button captures only its slot number and looks up page * 10 + slot at click
            // time, so the same button selects a different entry on each page. refreshResults
            // hides and deactivates slots past the end of the filtered list, which keeps that
            // lookup in range.
            int resultIndex = index;
            Button button = this.addRenderableWidget(Button.builder(
                            Component.empty(),
                            ignored -> this.select(this.filteredEntries.get((this.page * RESULTS_PER_PAGE) + resultIndex)))
                    .bounds(left, rowY + (index * 22), 360, 20)
                    .build());
            this.resultButtons.add(button);
        }

        this.previousButton = this.addRenderableWidget(Button.builder(
                        Component.literal("<"),
                        button -> {
                            this.page = Math.max(0, this.page - 1);
                            this.refreshResults();
                        })
                .bounds(left, this.height - 34, 32, 20)
                .build());
        this.nextButton = this.addRenderableWidget(Button.builder(
                        Component.literal(">"),
                        button -> {
                            // Next may move past the last page here; refreshResults clamps the
                            // page back into range.
                            this.page++;
                            this.refreshResults();
                        })
                .bounds(left + 328, this.height - 34, 32, 20)
                .build());

        this.refreshResults();
        this.setInitialFocus(this.searchBox);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.centeredText(this.font, this.title, this.width / 2, 8, 0xFFEAF4F6);
        if (this.searchHint != null) {
            guiGraphics.centeredText(this.font, this.searchHint, this.width / 2, 18, 0xFF9EB1BC);
        }
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the search box can consume input, every key is claimed even if the box ignored it.
        // The screen's own key handling runs only when the box cannot take input.
        if (this.searchBox.keyPressed(event) || this.searchBox.canConsumeInput()) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (this.searchBox.charTyped(event)) {
            return true;
        }
        return super.charTyped(event);
    }

    @Override
    public void onClose() {
        this.minecraft.setScreen(this.parent);
    }

    private void refreshResults() {
        // Before the search box exists the query is empty, and an empty query matches every entry.
        String query = this.searchBox == null ? "" : this.searchBox.getValue().trim().toLowerCase(Locale.ROOT);
        this.filteredEntries = this.entries.stream()
                .filter(entry -> query.isBlank()
                        || entry.toLowerCase(Locale.ROOT).contains(query)
                        || shortId(entry).toLowerCase(Locale.ROOT).contains(query)
                        || displayEntry(entry).toLowerCase(Locale.ROOT).contains(query))
                .sorted(comparator(query))
                .toList();

        // Example: 23 matches give maxPage (23 - 1) / 10 = 2. A page of 3 is clamped to 2, the
        // offset becomes 20, slots 0 to 2 show entries 20 to 22, and slots 3 to 9 are hidden.
        int maxPage = this.filteredEntries.isEmpty() ? 0 : (this.filteredEntries.size() - 1) / RESULTS_PER_PAGE;
        this.page = Math.max(0, Math.min(this.page, maxPage));

        int offset = this.page * RESULTS_PER_PAGE;
        for (int index = 0; index < this.resultButtons.size(); index++) {
            Button button = this.resultButtons.get(index);
            int filteredIndex = offset + index;
            if (filteredIndex < this.filteredEntries.size()) {
                String entry = this.filteredEntries.get(filteredIndex);
                button.setMessage(Component.literal(displayEntry(entry)));
                button.visible = true;
                button.active = true;
            } else {
                button.visible = false;
                button.active = false;
            }
        }

        this.previousButton.active = this.page > 0;
        // In that example 20 + 10 < 23 is false, so Next is disabled on the last page while
        // Previous stays enabled.
        this.nextButton.active = offset + RESULTS_PER_PAGE < this.filteredEntries.size();
    }

    private void select(String identifier) {
        // The callback runs before the parent screen is shown again. It receives null when the
        // empty button was used.
        this.onSelect.accept(identifier);
        this.minecraft.setScreen(this.parent);
    }

    private Comparator<String> comparator(String query) {
        return (left, right) -> {
            // The arguments are swapped so that a pinned entry (true) compares as smaller and
            // lands first.
            int pinnedComparison = Boolean.compare(this.isPinned(right, query), this.isPinned(left, query));
            if (pinnedComparison != 0) {
                return pinnedComparison;
            }
            // Ties are broken by display label ignoring case, then by the raw identifier, so
            // entries with equal labels still get a fixed order.
            int displayComparison = displayEntry(left).compareToIgnoreCase(displayEntry(right));
            if (displayComparison != 0) {
                return displayComparison;
            }
            return left.compareTo(right);
        };
    }

    private boolean isPinned(String entry, String query) {
        return this.pinnedEntry != null
                && this.pinnedEntry.equals(entry)
                && (query.isBlank()
                || this.pinnedEntry.toLowerCase(Locale.ROOT).contains(query)
                || shortId(this.pinnedEntry).toLowerCase(Locale.ROOT).contains(query)
                || displayEntry(this.pinnedEntry).toLowerCase(Locale.ROOT).contains(query));
    }

    private String displayEntry(String entry) {
        if (this.displayLabelProvider != null) {
            return this.displayLabelProvider.apply(entry);
        }
        return ConditionFilterState.displayIdentifier(entry);
    }

    /**
     * Takes the text after the first colon, so "minecraft:stone" gives "stone"; without a colon
     * the whole entry is returned.
     */
    private String shortId(String entry) {
        int separator = entry.indexOf(':');
        return separator >= 0 ? entry.substring(separator + 1) : entry;
    }
}
