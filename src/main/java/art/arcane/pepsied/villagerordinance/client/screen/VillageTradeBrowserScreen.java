/*
 * Shows a centered panel that lists nearby villagers as a grid of cards, each with a scrollable
 * list of its trade offers. The player can search, sort, change the scan radius, open a trade, or
 * turn to face a villager. Data arrives asynchronously: requestState sends a radius and a fresh
 * request id, and applyState keeps only the reply whose id matches the last one sent, replacing
 * the entry list. tick re-requests once per second, and again after a short debounce when the
 * radius slider moves. Every draw and every click recomputes the panel geometry and the filtered,
 * sorted entry list from the current client config, so grid indices from rowHit and renderRows
 * agree as long as search, sort and entries do not change between them. Closing goes through
 * closeBrowser, which sets suppressCancelOnRemoval so that removed knows whether to send a cancel
 * for a pending trade request.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.ClientItemStackSnapshots;
import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.village.VillageTradeBrowserClientController;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillageTradeBrowserSortMode;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserEntry;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SCancelVillageTradeRequestPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestVillageTradeBrowserPayload;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshotNbt;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * Browser listing the trades of nearby villagers.
 */
public final class VillageTradeBrowserScreen extends Screen implements VillagerOrdinanceJeiExclusionProvider {
    private static final int PANEL_BACKGROUND = 0xD0101519;
    private static final int PANEL_BORDER = 0xFF557385;
    private static final int TEXT_PRIMARY = 0xFFEAF4F6;
    private static final int TEXT_MUTED = 0xFF9EB1BC;
    private static final int TEXT_ACCENT = 0xFFF7C65D;
    /**
     * Interval for the periodic refresh in tick; at the standard 20 client ticks per second this
     * is one request per second while the screen stays open.
     */
    private static final int STATE_SYNC_INTERVAL_TICKS = 20;
    private static final int ITEM_RENDER_INSET = 1;
    private static final int OUT_OF_STOCK_LABEL_WIDTH = 10;
    /**
     * Floor for the scan radius; every clamp and the slider's zero position use it.
     */
    private static final int MIN_BROWSER_RADIUS = 8;
    /**
     * Maximum used for the slider until the first reply reports the server's own limit through
     * applyState.
     */
    private static final int DEFAULT_SERVER_MAX_RADIUS = 256;
    /**
     * Ticks to wait after the last slider move before saving and re-requesting. Each new move
     * restarts the count, so a drag sends one request once it pauses rather than one per step.
     */
    private static final int RADIUS_APPLY_DEBOUNCE_TICKS = 2;
    private static final int CONTROL_HEIGHT = 18;
    private static final int SORT_DROPDOWN_GAP = 2;
    private static final int SORT_DROPDOWN_OPTION_HEIGHT = 18;
    private static final int ROW_TEXT_TOP_OFFSET = 6;
    private static final int ROW_SUBLINE_TOP_OFFSET = 18;
    private static final int TITLE_SUBTITLE_GAP = 12;
    private static final int SCROLLBAR_BOTTOM_PADDING = 6;
    /**
     * Lower bound both for a scrollbar handle and for the track height, so short cards still get a
     * handle that can be grabbed.
     */
    private static final int MIN_SCROLLBAR_HANDLE_HEIGHT = 12;
    private static final int ENCHANT_LABEL_GAP = 4;

    private final ClientPacketSender packetSender;
    private final Screen parentScreen;
    /**
     * Per-villager offer scroll position, keyed by villager UUID so it survives re-sorting and
     * refreshes. A missing key means offset 0, and applyState prunes the keys of villagers that
     * have left the list.
     */
    private final Map<UUID, Integer> offerScrollOffsets = new HashMap<>();

    private Button doneButton;
    private Button refreshButton;
    private Button settingsButton;
    private Button sortDropdownButton;
    private Button scrollUpButton;
    private Button scrollDownButton;
    private BrowserRadiusSlider radiusSlider;
    private EditBox searchBox;
    /**
     * Latest list from the server, in the order it was received; display order comes from
     * filteredEntries.
     */
    private List<VillageTradeBrowserEntry> entries = List.of();
    /**
     * Id of the outstanding request, with Long.MIN_VALUE meaning none is awaited. Each
     * requestState overwrites it, so only the reply to the newest request is applied and older
     * replies are dropped.
     */
    private long pendingRequestId = Long.MIN_VALUE;
    /**
     * Counts ticks toward the next periodic request; reset to 0 whenever a debounced radius
     * refresh goes out.
     */
    private int syncTicker;
    /**
     * First visible grid row, counted in rows of gridColumns cards rather than in entries; kept
     * within 0..maxScrollIndex.
     */
    private int scrollIndex;
    /**
     * Scan radius in blocks, sent with every request and shown by the slider.
     */
    private int browserRadius;
    private int serverMaxRadius = DEFAULT_SERVER_MAX_RADIUS;
    /**
     * Ticks left in the radius debounce; -1 means no radius change is waiting.
     */
    private int pendingRadiusApplyTicks = -1;
    /**
     * True until the first reply arrives, and again after a forced refresh. It picks the muted
     * status color and the loading message for an empty grid.
     */
    private boolean loading = true;
    /**
     * Set when the slider changes the radius and cleared by persistBrowserRadiusIfNeeded, so the
     * config is written at most once per change.
     */
    private boolean browserRadiusSavePending;
    private String statusMessage = "Scanning nearby villager trades...";
    /**
     * UUID of the villager whose offer scrollbar is held by the left button, or null. The entry is
     * looked up again on each drag because a refresh may replace it.
     */
    private UUID draggingScrollbarVillagerUuid;
    /**
     * Stack under the mouse in the current frame, written by renderOfferStack and read at the end
     * of extractRenderState to show its tooltip.
     */
    private ItemStack hoveredTradeStack = ItemStack.EMPTY;
    /**
     * Whether the sort option list is open; while it is, it takes scroll and click input before
     * the rest of the screen.
     */
    private boolean sortDropdownOpen;
    /**
     * One-shot flag read by removed: true means the next removal must not send a cancel for a
     * pending trade request.
     */
    private boolean suppressCancelOnRemoval;

    public VillageTradeBrowserScreen(ClientPacketSender packetSender) {
        this(packetSender, null);
    }

    public VillageTradeBrowserScreen(ClientPacketSender packetSender, Screen parentScreen) {
        super(Component.translatable("screen.villager_ordinance.village_trade_browser"));
        this.packetSender = Objects.requireNonNull(packetSender, "packetSender");
        this.parentScreen = parentScreen;
        // The saved radius is only raised to MIN_BROWSER_RADIUS here and is not capped, so the
        // first request sends it as stored; applyState later clamps it to the server's maximum.
        this.browserRadius = Math.max(
                MIN_BROWSER_RADIUS,
                VillagerOrdinanceConfigState.client().villageTradeMenu().sanitized().browseRadiusBlocks()
        );
    }

    @Override
    protected void init() {
        // The three top buttons are laid out as one centered group. The total width is the three
        // widths plus two gaps, and the group starts at the centered offset but at least 10 pixels
        // in from the panel edge. With a 300-wide panel and buttons totalling 240, the group
        // starts 30 pixels in.
        PanelLayout layout = this.layout();
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int buttonY = layout.panelY() + menuLayout.buttonRowYOffset();
        int doneWidth = menuLayout.doneButtonWidth();
        int refreshWidth = menuLayout.refreshButtonWidth();
        int settingsWidth = menuLayout.settingsButtonWidth();
        int gap = menuLayout.topButtonGap();
        int totalButtonWidth = doneWidth + refreshWidth + settingsWidth + (gap * 2);
        int buttonStartX = layout.panelX() + Math.max(10, (layout.panelWidth() - totalButtonWidth) / 2);
        int doneX = buttonStartX;
        int refreshX = doneX + doneWidth + gap;
        int settingsX = refreshX + refreshWidth + gap;
        // When shift is held, Done closes without cancelling the pending trade request, which
        // matches the keep-calling label that doneButtonLabel shows while shift is down. Without
        // shift, the request is cancelled.
        this.doneButton = this.addRenderableWidget(Button.builder(
                        this.doneButtonLabel(),
                        button -> this.closeBrowser(!Minecraft12111ClientCompat.hasShiftDown(this.minecraft))
                )
                .bounds(doneX, buttonY, doneWidth, 20)
                .build());
        // Refresh forces a request and puts the loading message back, unlike the quiet periodic
        // requests.
        this.refreshButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.refresh"),
                        button -> this.requestState(true)
                )
                .bounds(refreshX, buttonY, refreshWidth, 20)
                .build());
        // Opening settings keeps the pending trade request alive, because openConfigScreen marks
        // the coming removal as not cancelling.
        this.settingsButton = this.addRenderableWidget(Button.builder(
                        Component.translatable("screen.villager_ordinance.settings_short"),
                        button -> this.openConfigScreen()
                )
                .bounds(settingsX, buttonY, settingsWidth, 20)
                .build());

        // The search box, sort button and radius slider share one row whose widths come from
        // searchControlsLayout.
        SearchControlsLayout searchLayout = this.searchControlsLayout(layout);
        this.searchBox = this.addRenderableWidget(new EditBox(
                this.font,
                searchLayout.searchX(),
                searchLayout.y(),
                searchLayout.searchWidth(),
                CONTROL_HEIGHT,
                Component.translatable("screen.villager_ordinance.search")
        ));
        this.searchBox.setHint(Component.translatable("screen.villager_ordinance.village_trade_browser_search_hint"));
        // Any edit changes which entries match. The grid therefore jumps back to its first row,
        // and the scroll buttons are enabled or disabled to fit the new row count.
        this.searchBox.setResponder(value -> {
            this.scrollIndex = 0;
            this.updateScrollButtons();
        });
        this.sortDropdownButton = this.addRenderableWidget(Button.builder(
                        this.sortDropdownLabel(),
                        button -> this.toggleSortDropdown()
                )
                .bounds(searchLayout.sortX(), searchLayout.y(), searchLayout.sortWidth(), CONTROL_HEIGHT)
                .build());
        // The slider reads and writes browserRadius through the enclosing screen; syncRadiusSlider
        // then places its knob for the current radius and server maximum.
        this.radiusSlider = this.addRenderableWidget(new BrowserRadiusSlider(
                searchLayout.radiusX(),
                searchLayout.y(),
                searchLayout.radiusWidth()
        ));
        this.syncRadiusSlider();

        ListLayout listLayout = this.listLayout(layout);
        // The scroll arrows sit 6 pixels to the right of the list, with the down arrow 24 pixels
        // below the up arrow.
        int buttonX = listLayout.x() + listLayout.width() + 6;
        this.scrollUpButton = this.addRenderableWidget(Button.builder(
                        Component.literal("^"),
                        button -> {
                            this.scrollIndex = Math.max(0, this.scrollIndex - 1);
                            this.updateScrollButtons();
                        }
                )
                .bounds(buttonX, listLayout.y(), 20, 20)
                .build());
        this.scrollDownButton = this.addRenderableWidget(Button.builder(
                        Component.literal("v"),
                        button -> {
                            // maxScrollIndex depends on the current filtered count, so it is
                            // recomputed on each click.
                            this.scrollIndex = Math.min(this.maxScrollIndex(), this.scrollIndex + 1);
                            this.updateScrollButtons();
                        }
                )
                .bounds(buttonX, listLayout.y() + 24, 20, 20)
                .build());
        // Each time init runs, a fresh request goes out; while loading is still true, the status
        // keeps the scanning message.
        this.requestState(false);
        this.updateScrollButtons();
        this.setInitialFocus(this.searchBox);
    }

    @Override
    public void tick() {
        super.tick();
        // The debounce counts down from RADIUS_APPLY_DEBOUNCE_TICKS: 2 becomes 1 on the first tick
        // and 0 on the second, which saves the radius and forces a request. Returning there skips
        // the periodic request in the same tick, and clearing syncTicker delays the next one by a
        // full interval.
        if (this.pendingRadiusApplyTicks >= 0) {
            this.pendingRadiusApplyTicks--;
            if (this.pendingRadiusApplyTicks <= 0) {
                this.pendingRadiusApplyTicks = -1;
                this.persistBrowserRadiusIfNeeded();
                this.requestState(true);
                this.syncTicker = 0;
                return;
            }
        }
        // Quiet refresh: once loading is over it does not touch the status message, so the list
        // updates in place.
        this.syncTicker++;
        if (this.syncTicker >= STATE_SYNC_INTERVAL_TICKS) {
            this.syncTicker = 0;
            this.requestState(false);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the browser is open, so the periodic
        // refreshes follow a live world.
        return false;
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        // Widgets and the base screen get the key first, which covers typing into the search box
        // and the base screen's own close key.
        if (super.keyPressed(keyEvent)) {
            return true;
        }
        // While the search box has focus, the inventory key must type its letter rather than close
        // the browser.
        if (this.searchBox != null && this.searchBox.isFocused()) {
            return false;
        }
        // The inventory key closes the browser through onClose, which also cancels the pending
        // trade request.
        if (this.minecraft != null && this.minecraft.options.keyInventory.matches(keyEvent)) {
            this.onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        // An open dropdown swallows every wheel event, whether the mouse is inside it or not, so
        // neither the grid nor the offers scroll beneath it.
        if (this.sortDropdownOpen) {
            SortDropdownLayout dropdownLayout = this.sortDropdownPanelLayout(this.layout());
            if (this.contains(mouseX, mouseY, dropdownLayout.x(), dropdownLayout.y(), dropdownLayout.width(), dropdownLayout.height())) {
                return true;
            }
        }
        if (this.sortDropdownOpen) {
            return true;
        }
        // Outside the list, the event goes to the base screen with the horizontal amount set to
        // zero.
        ListLayout listLayout = this.listLayout(this.layout());
        if (!this.contains(mouseX, mouseY, listLayout.x(), listLayout.y(), listLayout.width(), listLayout.height())) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }
        // Over a card, the wheel scrolls that card's offers first; only when the offset is already
        // at 0 or at maxOfferScroll does the step fall through to the grid. Each event moves one
        // step whatever its magnitude: an amount of 1.0 (wheel up) gives -1, so the offset or row
        // index decreases.
        RowHit rowHit = this.rowHit(mouseX, mouseY, listLayout);
        if (rowHit != null) {
            VillageTradeBrowserEntry entry = this.filteredEntries().get(rowHit.entryIndex());
            int currentOffset = this.offerScrollOffsets.getOrDefault(entry.villager().villagerUuid(), 0);
            int nextOffset = Math.max(0, Math.min(this.maxOfferScroll(entry), currentOffset + (int) -Math.signum(verticalAmount)));
            if (nextOffset != currentOffset) {
                this.offerScrollOffsets.put(entry.villager().villagerUuid(), nextOffset);
                return true;
            }
        }
        // Clamped to 0..maxScrollIndex; at either end the event is still consumed.
        int nextIndex = this.scrollIndex + (int) -Math.signum(verticalAmount);
        this.scrollIndex = Math.max(0, Math.min(this.maxScrollIndex(), nextIndex));
        this.updateScrollButtons();
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent mouseButtonEvent, boolean isDoubleClick) {
        // Left clicks while the dropdown is open are handled here first. A click inside the option
        // list picks the option on that band: with 18-pixel options, a click 40 pixels below the
        // list's top gives index 2, the third sort mode in declaration order. A click on the sort
        // button itself falls through, so the button's own handler toggles the list closed; any
        // other click only closes the list and is consumed.
        if (this.sortDropdownOpen && mouseButtonEvent.button() == 0) {
            SearchControlsLayout searchLayout = this.searchControlsLayout(this.layout());
            SortDropdownLayout dropdownLayout = this.sortDropdownPanelLayout(this.layout());
            boolean clickedButton = this.contains(mouseButtonEvent.x(), mouseButtonEvent.y(), searchLayout.sortX(), searchLayout.y(), searchLayout.sortWidth(), CONTROL_HEIGHT);
            boolean clickedDropdown = this.contains(mouseButtonEvent.x(), mouseButtonEvent.y(), dropdownLayout.x(), dropdownLayout.y(), dropdownLayout.width(), dropdownLayout.height());
            if (clickedDropdown) {
                int index = ((int) mouseButtonEvent.y() - dropdownLayout.y()) / dropdownLayout.optionHeight();
                VillageTradeBrowserSortMode[] values = VillageTradeBrowserSortMode.values();
                if (index >= 0 && index < values.length) {
                    this.applySortMode(values[index]);
                }
                return true;
            }
            if (!clickedButton) {
                this.sortDropdownOpen = false;
                this.refreshSortDropdownButton();
                return true;
            }
        }
        if (super.mouseClicked(mouseButtonEvent, isDoubleClick)) {
            return true;
        }
        // Only the left button acts on cards.
        if (mouseButtonEvent.button() != 0) {
            return false;
        }
        ListLayout listLayout = this.listLayout(this.layout());
        RowHit rowHit = this.rowHit(mouseButtonEvent.x(), mouseButtonEvent.y(), listLayout);
        if (rowHit == null) {
            return false;
        }
        // rowHit's index points into filteredEntries, which is rebuilt here with the same search
        // and sort, so it refers to the card under the mouse.
        VillageTradeBrowserEntry entry = this.filteredEntries().get(rowHit.entryIndex());
        ScrollbarLayout scrollbarLayout = this.scrollbarLayout(rowHit.rowX(), rowHit.rowY(), rowHit.rowWidth(), entry);
        // A press on the offer scrollbar track starts a drag and jumps the offers to the pressed
        // point, but only when the card has more offers than fit. On a card that cannot scroll,
        // the click goes on to the trade logic.
        if (this.contains(mouseButtonEvent.x(), mouseButtonEvent.y(), scrollbarLayout.trackX(), scrollbarLayout.trackY(), scrollbarLayout.trackWidth(), scrollbarLayout.trackHeight())
                && this.maxOfferScroll(entry) > 0) {
            this.draggingScrollbarVillagerUuid = entry.villager().villagerUuid();
            this.updateDraggedScrollbar(entry, mouseButtonEvent.y(), scrollbarLayout);
            return true;
        }
        // In look-at mode (shift held), the click turns the player toward the villager whether or
        // not a trade can be requested. Without shift, a card that cannot request a trade ignores
        // the click.
        if (!entry.canRequestTradeAction()) {
            if (this.lookAtModeActive()) {
                return this.lookAtVillagerAndClose(entry);
            }
            return false;
        }
        if (this.lookAtModeActive()) {
            return this.lookAtVillagerAndClose(entry);
        }
        // The request carries the current radius. The status says the villager is being called
        // over only when remote trading is off, pathfinding to the player is on, and neither
        // long-range trade flag is set, the same flag combination for which renderRow can show the
        // call-over label.
        this.packetSender.send(new C2SRequestOpenVillageTradePayload(entry.villager(), this.currentRadius()));
        this.statusMessage = entry.remoteTradingDisabled() && entry.pathfindToPlayerEnabled() && !entry.stuckLongRangeTradeAllowed() && !entry.stuckLongRangeTradeProbeEnabled()
                ? "Calling " + entry.displayName() + " over..."
                : "Trying to open " + entry.displayName() + "...";
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent mouseButtonEvent, double deltaX, double deltaY) {
        // The held scrollbar follows the mouse only while its card is on screen. If the villager
        // left the list after a refresh, or its card scrolled out of view, the drag falls through
        // to the base screen until release.
        if (mouseButtonEvent.button() == 0 && this.draggingScrollbarVillagerUuid != null) {
            VillageTradeBrowserEntry entry = this.entryByUuid(this.draggingScrollbarVillagerUuid);
            if (entry != null) {
                ListLayout listLayout = this.listLayout(this.layout());
                RowHit rowHit = this.rowHitForVillager(entry.villager().villagerUuid(), listLayout);
                if (rowHit != null) {
                    this.updateDraggedScrollbar(entry, mouseButtonEvent.y(), this.scrollbarLayout(rowHit.rowX(), rowHit.rowY(), rowHit.rowWidth(), entry));
                    return true;
                }
            }
        }
        return super.mouseDragged(mouseButtonEvent, deltaX, deltaY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent mouseButtonEvent) {
        // Releasing the left button anywhere ends a scrollbar drag, even outside the card.
        if (mouseButtonEvent.button() == 0) {
            this.draggingScrollbarVillagerUuid = null;
        }
        return super.mouseReleased(mouseButtonEvent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters. The panel and rows are drawn before the widgets so the buttons
        // sit on top, and the dropdown is drawn after the widgets so it covers the slider and any
        // row beneath it.
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Cleared each frame so a tooltip shows only when renderOfferStack finds the mouse over a
        // stack in this frame.
        this.hoveredTradeStack = ItemStack.EMPTY;
        PanelLayout layout = this.layout();
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        guiGraphics.fill(
                layout.panelX(),
                layout.panelY(),
                layout.panelX() + layout.panelWidth(),
                layout.panelY() + layout.panelHeight(),
                PANEL_BACKGROUND
        );
        guiGraphics.outline(layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), PANEL_BORDER);
        guiGraphics.centeredText(
                this.font,
                this.title,
                layout.panelX() + (layout.panelWidth() / 2),
                layout.panelY() + menuLayout.titleYOffset(),
                TEXT_PRIMARY
        );

        // The count in the hint is the number of entries that pass the search, not the total
        // received.
        List<VillageTradeBrowserEntry> visibleEntries = this.filteredEntries();
        Component hint = Component.translatable(
                "screen.villager_ordinance.village_trade_browser_hint",
                this.currentRadius(),
                visibleEntries.size()
        );
        guiGraphics.centeredText(
                this.font,
                hint,
                layout.panelX() + (layout.panelWidth() / 2),
                layout.panelY() + menuLayout.titleYOffset() + TITLE_SUBTITLE_GAP,
                TEXT_ACCENT
        );

        ListLayout listLayout = this.listLayout(layout);
        this.drawInsetPanelBackground(guiGraphics, listLayout.x(), listLayout.y(), listLayout.width(), listLayout.height());

        this.renderRows(guiGraphics, listLayout, mouseX, mouseY, visibleEntries);
        guiGraphics.text(
                this.font,
                Component.literal(this.statusMessage),
                listLayout.x(),
                layout.panelY() + layout.panelHeight() - 18,
                this.loading ? TEXT_MUTED : TEXT_PRIMARY,
                false
        );
        // Labels are refreshed every frame because the Done label follows shift state and the sort
        // label follows dropdown state and the config.
        this.refreshDoneButton();
        this.refreshSortDropdownButton();
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        if (this.sortDropdownOpen) {
            this.renderSortDropdown(guiGraphics, mouseX, mouseY, layout);
        }
        // A stack hidden under the open dropdown or its button must not show its tooltip, so hover
        // is cleared over sortDropdownBounds.
        if (this.sortDropdownOpen && this.contains(mouseX, mouseY, this.sortDropdownBounds(layout))) {
            this.hoveredTradeStack = ItemStack.EMPTY;
        }
        if (!this.hoveredTradeStack.isEmpty()) {
            guiGraphics.setTooltipForNextFrame(this.font, this.hoveredTradeStack, mouseX, mouseY);
        }
    }

    @Override
    public void onClose() {
        // Escape and the inventory key close the browser with cancellation, ending any pending
        // trade request.
        this.closeBrowser(true);
    }

    @Override
    public void removed() {
        // Runs whenever this screen is replaced, including by closeBrowser and openConfigScreen; a
        // radius still waiting on its debounce is saved here so it is not lost. Unless the closing
        // path set suppressCancelOnRemoval, the server is told to cancel any pending trade
        // request. The flag is cleared so it applies to one removal only.
        super.removed();
        this.persistBrowserRadiusIfNeeded();
        if (this.suppressCancelOnRemoval) {
            this.suppressCancelOnRemoval = false;
            return;
        }
        this.cancelPendingVillageTradeRequest();
    }

    private void closeBrowser(boolean cancelPendingVillageTrade) {
        // The flag must be set before setScreen, because setScreen runs removed on this screen,
        // which reads it. parentScreen may be null, in which case no screen is left open.
        this.persistBrowserRadiusIfNeeded();
        this.suppressCancelOnRemoval = !cancelPendingVillageTrade;
        if (this.minecraft != null) {
            this.minecraft.setScreen(this.parentScreen);
        }
    }

    private void openConfigScreen() {
        if (this.minecraft == null) {
            return;
        }
        this.persistBrowserRadiusIfNeeded();
        // The browser's pending trade request stays alive while the settings screen is shown.
        this.suppressCancelOnRemoval = true;
        this.minecraft.setScreen(new VillagerOrdinanceConfigScreen(this));
    }

    private void toggleSortDropdown() {
        this.sortDropdownOpen = !this.sortDropdownOpen;
        this.refreshSortDropdownButton();
    }

    /**
     * Handles replies from the server. A reply whose id does not match pendingRequestId is stale
     * and is ignored. A matching reply clears the id, takes the server's maximum (at least
     * MIN_BROWSER_RADIUS), clamps the reported radius to it, replaces the entries and ends
     * loading.
     */
    public void applyState(VillageTradeBrowserState state) {
        Objects.requireNonNull(state, "state");
        if (state.requestId() != this.pendingRequestId) {
            return;
        }
        this.pendingRequestId = Long.MIN_VALUE;
        this.serverMaxRadius = Math.max(MIN_BROWSER_RADIUS, state.maxRadius());
        this.browserRadius = this.clampBrowserRadius(state.radius());
        this.syncRadiusSlider();
        this.entries = state.entries();
        this.loading = false;
        // Offer offsets of villagers no longer present are dropped so the map does not grow across
        // refreshes; villagers still present keep their offset.
        this.offerScrollOffsets.keySet().removeIf(uuid -> this.entryByUuid(this.entries, uuid) == null);
        // The entry count may have shrunk, so the grid row is pulled back within range.
        this.scrollIndex = Math.min(this.scrollIndex, this.maxScrollIndex());
        this.statusMessage = this.entries.isEmpty()
                ? "No nearby villagers with visible trades were found."
                : "Found " + this.entries.size() + " nearby villager trade set(s).";
        this.updateScrollButtons();
    }

    private void requestState(boolean forceRefresh) {
        // Without a player or level no request is sent, and pendingRequestId keeps its previous
        // value.
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) {
            return;
        }
        // A new id makes any reply to an earlier request stale.
        long requestId = VillageTradeBrowserClientController.nextRequestId();
        this.pendingRequestId = requestId;
        // Only a forced refresh or the initial load shows a loading message; periodic requests
        // after the first reply leave the list and status as they are.
        if (forceRefresh || this.loading) {
            this.loading = true;
            this.statusMessage = forceRefresh ? "Refreshing nearby villager trades..." : "Scanning nearby villager trades...";
        }
        this.packetSender.send(new C2SRequestVillageTradeBrowserPayload(this.currentRadius(), requestId));
    }

    /**
     * Sends a cancel that names no villager, behind the same player and level guard as
     * requestState.
     */
    private void cancelPendingVillageTradeRequest() {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) {
            return;
        }
        this.packetSender.send(new C2SCancelVillageTradeRequestPayload());
    }

    private void renderRows(
            GuiGraphicsExtractor guiGraphics,
            ListLayout listLayout,
            int mouseX,
            int mouseY,
            List<VillageTradeBrowserEntry> visibleEntries
    ) {
        // An empty grid shows one centered message: loading while the first reply is pending,
        // otherwise an empty or no-matches message depending on whether a search is typed.
        if (visibleEntries.isEmpty()) {
            Component message = Component.translatable(
                    this.loading
                            ? "screen.villager_ordinance.village_trade_browser_loading"
                            : this.currentSearchText().isBlank()
                            ? "screen.villager_ordinance.village_trade_browser_empty"
                            : "screen.villager_ordinance.village_trade_browser_no_search_matches"
            );
            guiGraphics.centeredText(
                    this.font,
                    message,
                    listLayout.x() + (listLayout.width() / 2),
                    listLayout.y() + (listLayout.height() / 2) - 4,
                    TEXT_MUTED
            );
            return;
        }
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int rowStride = menuLayout.rowHeight() + menuLayout.rowGap();
        int visibleRows = this.visibleRowCount(listLayout);
        int cardWidth = this.cardWidth(listLayout);
        // Cards fill row by row, so the card at (row, column) shows entry (scrollIndex + row) *
        // gridColumns + column. With two columns and scrollIndex 2, the card at row 1, column 1
        // shows entry 7. The loops stop at the first index past the filtered list, so the last row
        // may be partly filled.
        for (int row = 0; row < visibleRows; row++) {
            int rowStartIndex = (this.scrollIndex + row) * menuLayout.gridColumns();
            if (rowStartIndex >= visibleEntries.size()) {
                break;
            }
            int rowY = listLayout.y() + menuLayout.listInnerPadding() + (row * rowStride);
            for (int column = 0; column < menuLayout.gridColumns(); column++) {
                int entryIndex = rowStartIndex + column;
                if (entryIndex >= visibleEntries.size()) {
                    break;
                }
                VillageTradeBrowserEntry entry = visibleEntries.get(entryIndex);
                // Cards are spaced cardWidth plus rowGap apart, the same gap that is used between
                // rows.
                int rowX = listLayout.x() + menuLayout.listInnerPadding() + (column * (cardWidth + menuLayout.rowGap()));
                boolean hovered = this.contains(mouseX, mouseY, rowX, rowY, cardWidth, menuLayout.rowHeight());
                this.renderRow(guiGraphics, entry, rowX, rowY, cardWidth, hovered, mouseX, mouseY);
            }
        }
    }

    private void renderRow(
            GuiGraphicsExtractor guiGraphics,
            VillageTradeBrowserEntry entry,
            int rowX,
            int rowY,
            int rowWidth,
            boolean hovered,
            int mouseX,
            int mouseY
    ) {
        boolean lookAtMode = this.lookAtModeActive();
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        // A card is highlighted when look-at mode is on, when a trade can be requested, or when
        // the villager is already heading to the player.
        boolean highlightedCard = lookAtMode || entry.canRequestTradeAction() || entry.enRouteToViewer();
        int rowBackground = highlightedCard
                ? (hovered ? 0xAA273540 : 0x8A1A232B)
                : 0x7A202228;
        guiGraphics.fill(rowX, rowY, rowX + rowWidth, rowY + menuLayout.rowHeight(), rowBackground);
        guiGraphics.outline(
                rowX,
                rowY,
                rowWidth,
                menuLayout.rowHeight(),
                highlightedCard ? PANEL_BORDER : 0x8860717C
        );

        int innerX = rowX + menuLayout.cardInnerPadding();
        int innerWidth = rowWidth - (menuLayout.cardInnerPadding() * 2);
        int actionRightPadding = menuLayout.cardInnerPadding();
        // The first matching case picks the status label. In order: look-at mode, busy, en route,
        // no visible offers, remote trading off with either long-range flag (shown as trade),
        // remote trading off with pathfinding (call over), remote trading off otherwise (view
        // only), and trade for everything else.
        Component statusLabel = lookAtMode
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_look_at")
                : entry.busy()
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_busy")
                : entry.enRouteToViewer()
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_en_route")
                : entry.visibleOffers().isEmpty()
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_no_trades")
                : entry.remoteTradingDisabled() && (entry.stuckLongRangeTradeAllowed() || entry.stuckLongRangeTradeProbeEnabled())
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_trade")
                : entry.remoteTradingDisabled() && entry.pathfindToPlayerEnabled()
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_call_over")
                : entry.remoteTradingDisabled()
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_view_only")
                : Component.translatable("screen.villager_ordinance.village_trade_browser_trade");
        String statusText = statusLabel.getString();
        int statusWidth = this.font.width(statusText);
        // The header gets what is left after the status label and 8 pixels of spacing, but never
        // less than 20 pixels.
        int headerWidth = Math.max(20, innerWidth - statusWidth - 8);
        guiGraphics.text(
                this.font,
                this.trimToWidth(this.rowHeaderLabel(entry), headerWidth),
                innerX,
                rowY + ROW_TEXT_TOP_OFFSET,
                TEXT_PRIMARY,
                false
        );
        guiGraphics.text(
                this.font,
                statusLabel,
                rowX + rowWidth - statusWidth - actionRightPadding,
                rowY + ROW_TEXT_TOP_OFFSET,
                highlightedCard ? TEXT_ACCENT : TEXT_MUTED,
                false
        );

        String subline = this.rowSubLine(entry);
        guiGraphics.text(
                this.font,
                this.trimToWidth(subline, innerWidth),
                innerX,
                rowY + ROW_SUBLINE_TOP_OFFSET,
                TEXT_MUTED,
                false
        );

        // Offers start at the card's saved offset, and at most offerRowsVisible rows are drawn,
        // offerRowStep apart; an offset near the end simply draws fewer rows.
        int itemStartX = rowX + menuLayout.itemRowLeftPadding();
        int itemStartY = rowY + menuLayout.offerAreaYOffset();
        int offerOffset = this.offerScrollOffsets.getOrDefault(entry.villager().villagerUuid(), 0);
        int visibleOfferRows = this.visibleOfferRowCount();
        for (int offerRow = 0; offerRow < visibleOfferRows; offerRow++) {
            int offerIndex = offerOffset + offerRow;
            if (offerIndex >= entry.visibleOffers().size()) {
                break;
            }
            OfferSnapshot offer = entry.visibleOffers().get(offerIndex);
            this.renderOfferRow(guiGraphics, offer, itemStartX, itemStartY + (offerRow * menuLayout.offerRowStep()), rowWidth, mouseX, mouseY);
        }
        this.renderRowScrollbar(guiGraphics, entry, rowX, rowY, rowWidth);
    }

    private void renderOfferRow(
            GuiGraphicsExtractor guiGraphics,
            OfferSnapshot offer,
            int x,
            int y,
            int rowWidth,
            int mouseX,
            int mouseY
    ) {
        // Snapshots are converted to client stacks every frame. When the second cost converts to
        // an empty stack, the arrow moves up to follow the first slot, so the row shows a single
        // cost.
        ItemStack firstCost = ClientItemStackSnapshots.toClientItemStack(offer.firstBuyItem());
        ItemStack secondCost = ClientItemStackSnapshots.toClientItemStack(offer.secondBuyItem());
        ItemStack result = ClientItemStackSnapshots.toClientItemStack(offer.sellItem());
        boolean hasSecondCost = !secondCost.isEmpty();
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int firstSlotX = x;
        this.renderOfferStack(guiGraphics, firstCost, firstSlotX, y, mouseX, mouseY);
        int arrowX;
        if (hasSecondCost) {
            int secondSlotX = firstSlotX + menuLayout.itemSlotStride();
            this.renderOfferStack(guiGraphics, secondCost, secondSlotX, y, mouseX, mouseY);
            arrowX = secondSlotX + menuLayout.itemSlotSize() + menuLayout.arrowGap();
        } else {
            arrowX = firstSlotX + menuLayout.itemSlotSize() + menuLayout.arrowGap();
        }
        guiGraphics.text(this.font, "->", arrowX, y + 5, TEXT_MUTED, false);
        // The result slot follows the arrow by arrowWidth plus a second arrowGap.
        int resultX = arrowX + menuLayout.arrowWidth() + menuLayout.arrowGap();
        this.renderOfferStack(guiGraphics, result, resultX, y, mouseX, mouseY);
        String enchantmentPreview = this.enchantedBookPreviewLabel(offer);
        if (enchantmentPreview != null) {
            int previewX = resultX + menuLayout.itemSlotSize() + ENCHANT_LABEL_GAP;
            // Space reserved on the right keeps the enchantment text clear of the scrollbar and of
            // the out-of-stock mark. It is 8 pixels plus the scrollbar width and its padding, plus
            // the label width and 4 more when the offer is out of stock. With a 4-pixel scrollbar
            // and 4 padding that is 16, or 30 when out of stock. If no width is left, the preview
            // is skipped.
            int previewReservedWidth = 8
                    + menuLayout.scrollbarWidth()
                    + menuLayout.scrollbarRightPadding()
                    + (offer.outOfStock() ? OUT_OF_STOCK_LABEL_WIDTH + 4 : 0);
            int previewAvailableWidth = Math.max(0, x + rowWidth - previewX - previewReservedWidth);
            if (previewAvailableWidth > 0) {
                guiGraphics.text(
                        this.font,
                        this.trimToWidth(enchantmentPreview, previewAvailableWidth),
                        previewX,
                        y + 5,
                        TEXT_ACCENT,
                        false
                );
            }
        }
        if (offer.outOfStock()) {
            // The out-of-stock X goes near the right edge, left of the scrollbar, but never over
            // the result slot; it is placed at whichever of the two positions is further right.
            int labelX = Math.max(resultX + menuLayout.itemSlotSize() + 4, x + rowWidth - menuLayout.scrollbarRightPadding() - menuLayout.scrollbarWidth() - OUT_OF_STOCK_LABEL_WIDTH - 8);
            guiGraphics.text(this.font, "X", labelX, y + 5, 0xFFE08A8A, false);
        }
    }

    private String enchantedBookPreviewLabel(OfferSnapshot offer) {
        // Only an enchanted book with at least one enchantment gets a preview; null tells
        // renderOfferRow to draw nothing. Names are joined with commas in the order stored.
        if (!"minecraft:enchanted_book".equals(offer.sellItem().itemId()) || offer.sellItemEnchantments().isEmpty()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        List<EnchantmentSnapshot> enchantments = offer.sellItemEnchantments();
        for (int index = 0; index < enchantments.size(); index++) {
            if (index > 0) {
                builder.append(", ");
            }
            builder.append(this.enchantmentDisplayName(enchantments.get(index)));
        }
        return builder.toString();
    }

    private String enchantmentDisplayName(EnchantmentSnapshot enchantment) {
        // Ids that fail to parse or are not registered fall back to the raw id string, so unknown
        // enchantments still show and can still be found by searching for their id.
        Identifier enchantmentId = Identifier.tryParse(enchantment.enchantmentId());
        if (enchantmentId != null && Minecraft12111Compat.isRegisteredEnchantmentId(enchantmentId)) {
            Minecraft12111Compat.enchantmentById(enchantmentId);
            return Minecraft12111Compat.enchantmentFullName(enchantmentId, enchantment.level()).getString();
        }
        return enchantment.enchantmentId();
    }

    /**
     * Every slot is drawn with its background and border even when empty, so the cost, arrow and
     * result layout keeps its shape. Only a non-empty stack is drawn and can become the tooltip
     * stack. The item sits ITEM_RENDER_INSET pixels inside the border.
     */
    private void renderOfferStack(GuiGraphicsExtractor guiGraphics, ItemStack stack, int x, int y, int mouseX, int mouseY) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int slotSize = menuLayout.itemSlotSize();
        guiGraphics.fill(x, y, x + slotSize, y + slotSize, 0xB0151B20);
        guiGraphics.outline(x, y, slotSize, slotSize, PANEL_BORDER);
        if (stack.isEmpty()) {
            return;
        }
        guiGraphics.item(stack, x + ITEM_RENDER_INSET, y + ITEM_RENDER_INSET);
        guiGraphics.itemDecorations(this.font, stack, x + ITEM_RENDER_INSET, y + ITEM_RENDER_INSET);
        if (this.contains(mouseX, mouseY, x, y, slotSize, slotSize)) {
            this.hoveredTradeStack = stack;
        }
    }

    /**
     * The handle is drawn full height and dim when the offers fit, and in the accent color when
     * they can scroll.
     */
    private void renderRowScrollbar(GuiGraphicsExtractor guiGraphics, VillageTradeBrowserEntry entry, int rowX, int rowY, int rowWidth) {
        ScrollbarLayout scrollbarLayout = this.scrollbarLayout(rowX, rowY, rowWidth, entry);
        guiGraphics.fill(
                scrollbarLayout.trackX(),
                scrollbarLayout.trackY(),
                scrollbarLayout.trackX() + scrollbarLayout.trackWidth(),
                scrollbarLayout.trackY() + scrollbarLayout.trackHeight(),
                0x5526353F
        );
        int handleHeight = scrollbarLayout.handleHeight();
        int handleY = scrollbarLayout.handleY();
        int handleColor = this.maxOfferScroll(entry) > 0 ? TEXT_ACCENT : 0x66707D86;
        guiGraphics.fill(
                scrollbarLayout.trackX(),
                handleY,
                scrollbarLayout.trackX() + scrollbarLayout.trackWidth(),
                handleY + handleHeight,
                handleColor
        );
    }

    private String professionLabel(String professionId) {
        // Only ids in the minecraft namespace become the villager profession translation key, for
        // example minecraft:librarian becomes entity.minecraft.villager.librarian. Ids in other
        // namespaces, and ids that fail to parse, are shown as given.
        Identifier id = Identifier.tryParse(professionId);
        if (id == null || !"minecraft".equals(id.getNamespace())) {
            return professionId;
        }
        return Component.translatable("entity.minecraft.villager." + id.getPath()).getString();
    }

    private int currentRadius() {
        return this.browserRadius;
    }

    /**
     * Layout and sort are read from the global client config on every call, so drawing and
     * hit-testing follow a config change at once. Widget positions, which are set in init, change
     * only when init runs again.
     */
    private ClientConfigModel.VillageTradeMenuLayoutConfig currentLayoutConfig() {
        return VillagerOrdinanceConfigState.client().villageTradeMenu().sanitized().layout();
    }

    private VillageTradeBrowserSortMode currentSortMode() {
        return VillagerOrdinanceConfigState.client().villageTradeMenu().sanitized().sortMode();
    }

    /**
     * Clamps into MIN_BROWSER_RADIUS..effectiveSliderMaxRadius; the maximum is itself at least the
     * minimum, so the range is never empty.
     */
    private int clampBrowserRadius(int radius) {
        return Math.max(MIN_BROWSER_RADIUS, Math.min(this.effectiveSliderMaxRadius(), radius));
    }

    private int effectiveSliderMaxRadius() {
        return Math.max(MIN_BROWSER_RADIUS, this.serverMaxRadius);
    }

    /**
     * Maps a radius linearly onto the slider's 0..1 range. With the default maximum of 256 the
     * span is 248, so a radius of 64 gives 56 / 248, about 0.23. A maximum at the floor would make
     * the span zero, so in that case the slider is pinned to 0.
     */
    private double sliderValueForRadius(int radius) {
        int effectiveMaxRadius = this.effectiveSliderMaxRadius();
        if (effectiveMaxRadius <= MIN_BROWSER_RADIUS) {
            return 0.0D;
        }
        return (double) (this.clampBrowserRadius(radius) - MIN_BROWSER_RADIUS) / (effectiveMaxRadius - MIN_BROWSER_RADIUS);
    }

    /**
     * Inverse mapping, rounded to whole blocks: with a maximum of 256, a slider value of 0.5 gives
     * 8 + round(124.0) = 132.
     */
    private int radiusForSliderValue(double sliderValue) {
        int effectiveMaxRadius = this.effectiveSliderMaxRadius();
        if (effectiveMaxRadius <= MIN_BROWSER_RADIUS) {
            return MIN_BROWSER_RADIUS;
        }
        int range = effectiveMaxRadius - MIN_BROWSER_RADIUS;
        return this.clampBrowserRadius(MIN_BROWSER_RADIUS + (int) Math.round(range * sliderValue));
    }

    /**
     * The slider is created in init, so calls from applyState before then have nothing to update.
     */
    private void syncRadiusSlider() {
        if (this.radiusSlider != null) {
            this.radiusSlider.syncToCurrentRadius();
        }
    }

    /**
     * Called by the slider as it moves. When the rounded radius did not change, the knob is only
     * snapped back to that radius's exact position. A real change clears pendingRequestId, flags
     * the radius for saving, starts the debounce that tick counts down, and resets the grid to its
     * first row.
     */
    private void handleRadiusSliderChanged(int newRadius) {
        int clampedRadius = this.clampBrowserRadius(newRadius);
        if (this.browserRadius == clampedRadius) {
            this.syncRadiusSlider();
            return;
        }
        this.browserRadius = clampedRadius;
        // A reply to a request sent with the old radius is dropped from here on.
        this.pendingRequestId = Long.MIN_VALUE;
        this.browserRadiusSavePending = true;
        this.pendingRadiusApplyTicks = RADIUS_APPLY_DEBOUNCE_TICKS;
        this.scrollIndex = 0;
        this.updateScrollButtons();
        this.syncRadiusSlider();
    }

    /**
     * Compares against the stored, unsanitized config value and writes only when it differs. When
     * saving throws IllegalStateException, the new config is still installed in memory so the
     * radius holds for this session, and the status line reports the failed save.
     */
    private void persistBrowserRadiusIfNeeded() {
        if (!this.browserRadiusSavePending) {
            return;
        }
        this.browserRadiusSavePending = false;

        ClientConfigModel currentConfig = VillagerOrdinanceConfigState.client();
        ClientConfigModel.VillageTradeMenuConfig menuConfig = currentConfig.villageTradeMenu();
        if (menuConfig.browseRadiusBlocks() == this.browserRadius) {
            return;
        }

        ClientConfigModel updated = currentConfig.withVillageTradeMenu(menuConfig.withBrowseRadiusBlocks(this.browserRadius));
        try {
            VillagerOrdinanceConfigFiles.saveClientConfig(updated);
        } catch (IllegalStateException exception) {
            VillagerOrdinanceConfigState.installClientConfig(updated.sanitized());
            this.statusMessage = "Changed browser range locally, but failed to save the client config.";
        }
    }

    /**
     * The buttons exist only after init; earlier calls, such as from applyState, are skipped.
     */
    private void updateScrollButtons() {
        if (this.scrollUpButton == null || this.scrollDownButton == null) {
            return;
        }
        this.scrollUpButton.active = this.scrollIndex > 0;
        this.scrollDownButton.active = this.scrollIndex < this.maxScrollIndex();
    }

    /**
     * Counts grid rows, not entries: 5 entries in 2 columns make 3 rows, and with 2 visible rows
     * the largest scrollIndex is 1.
     */
    private int maxScrollIndex() {
        ListLayout listLayout = this.listLayout(this.layout());
        return Math.max(0, this.totalEntryRows(this.filteredEntries()) - this.visibleRowCount(listLayout));
    }

    /**
     * Adding one rowGap to the inner height accounts for the last row having no gap after it. With
     * an inner height of 200, a row height of 60 and a gap of 4, (200 + 4) / 64 gives 3 rows. The
     * result is capped by visibleRowsTarget and is at least 1, so even a very small list shows one
     * row.
     */
    private int visibleRowCount(ListLayout listLayout) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int innerHeight = listLayout.height() - (menuLayout.listInnerPadding() * 2);
        return Math.max(
                1,
                Math.min(menuLayout.visibleRowsTarget(), (innerHeight + menuLayout.rowGap()) / (menuLayout.rowHeight() + menuLayout.rowGap()))
        );
    }

    /**
     * Splits the inner width among gridColumns cards with rowGap between them: 404 inner pixels, 2
     * columns and a 4-pixel gap give 200 each. minimumCardWidth is the floor.
     */
    private int cardWidth(ListLayout listLayout) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int innerWidth = listLayout.width() - (menuLayout.listInnerPadding() * 2);
        return Math.max(menuLayout.minimumCardWidth(), (innerWidth - ((menuLayout.gridColumns() - 1) * menuLayout.rowGap())) / menuLayout.gridColumns());
    }

    private int visibleOfferRowCount() {
        return this.currentLayoutConfig().offerRowsVisible();
    }

    private int totalOfferRows(VillageTradeBrowserEntry entry) {
        return entry.visibleOffers().size();
    }

    /**
     * Largest first-offer index for a card. It is 0 when all offers fit, which also disables
     * dragging and dims the handle.
     */
    private int maxOfferScroll(VillageTradeBrowserEntry entry) {
        return Math.max(0, this.totalOfferRows(entry) - this.visibleOfferRowCount());
    }

    /**
     * Ceiling division of the entry count by gridColumns.
     */
    private int totalEntryRows(List<VillageTradeBrowserEntry> filteredEntries) {
        int columns = this.currentLayoutConfig().gridColumns();
        return (filteredEntries.size() + columns - 1) / columns;
    }

    /**
     * Builds a new sorted list on each call; a blank search keeps every entry. Callers index into
     * this list, so positions stay aligned only while the entries, search text and sort mode are
     * unchanged.
     */
    private List<VillageTradeBrowserEntry> filteredEntries() {
        String normalizedSearch = this.normalizedSearchText();
        if (normalizedSearch.isBlank()) {
            return this.entries.stream()
                    .sorted(this.entryComparator())
                    .toList();
        }
        return this.entries.stream()
                .filter(entry -> this.entryMatchesSearch(entry, normalizedSearch))
                .sorted(this.entryComparator())
                .toList();
    }

    private Comparator<VillageTradeBrowserEntry> entryComparator() {
        // Tie-break chain used by every mode: name, then translated profession label, both trimmed
        // and lowercased, then the UUID string, which gives a fixed order for distinct villagers.
        Comparator<VillageTradeBrowserEntry> fallback = Comparator
                .comparing((VillageTradeBrowserEntry entry) -> this.normalizedSortText(entry.displayName()))
                .thenComparing(entry -> this.normalizedSortText(this.professionLabel(entry.professionId())))
                .thenComparing(entry -> entry.villager().villagerUuid().toString());
        // Distance and level sort ascending. Name uses the same chain as the tie-break, and UUID
        // sorts by the UUID's string form.
        return switch (this.currentSortMode()) {
            case DISTANCE -> Comparator.comparingInt(VillageTradeBrowserEntry::distanceBlocks).thenComparing(fallback);
            case NAME -> Comparator
                    .comparing((VillageTradeBrowserEntry entry) -> this.normalizedSortText(entry.displayName()))
                    .thenComparing(entry -> this.normalizedSortText(this.professionLabel(entry.professionId())))
                    .thenComparing(entry -> entry.villager().villagerUuid().toString());
            case UUID -> Comparator.comparing((VillageTradeBrowserEntry entry) -> entry.villager().villagerUuid().toString()).thenComparing(fallback);
            case LEVEL -> Comparator.comparingInt(VillageTradeBrowserEntry::villagerLevel).thenComparing(fallback);
        };
    }

    /**
     * An entry matches on its name, its profession label, any offer's cost or result item id, any
     * enchantment on a result by id or display name, or any effect id read from the result item.
     */
    private boolean entryMatchesSearch(VillageTradeBrowserEntry entry, String normalizedSearch) {
        if (this.matchesSearch(entry.displayName(), normalizedSearch) || this.matchesSearch(this.professionLabel(entry.professionId()), normalizedSearch)) {
            return true;
        }
        for (OfferSnapshot offer : entry.visibleOffers()) {
            if (this.matchesSearch(offer.firstBuyItem().itemId(), normalizedSearch)
                    || this.matchesSearch(offer.secondBuyItem().itemId(), normalizedSearch)
                    || this.matchesSearch(offer.sellItem().itemId(), normalizedSearch)) {
                return true;
            }
            for (var enchantment : offer.sellItemEnchantments()) {
                if (this.matchesSearch(enchantment.enchantmentId(), normalizedSearch) || this.matchesSearch(this.enchantmentDisplayName(enchantment), normalizedSearch)) {
                    return true;
                }
            }
            for (String effectId : ItemStackSnapshotNbt.effectIds(offer.sellItem())) {
                if (this.matchesSearch(effectId, normalizedSearch)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Values are trimmed and lowercased before a substring check. A second check with spaces
     * turned into underscores lets a typed phrase match an id, so "enchanted book" matches
     * minecraft:enchanted_book. Null values count as empty.
     */
    private boolean matchesSearch(String value, String normalizedSearch) {
        String normalizedValue = Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
        if (normalizedValue.contains(normalizedSearch)) {
            return true;
        }
        return normalizedValue.contains(normalizedSearch.replace(' ', '_'));
    }

    /**
     * The box text, trimmed; it is empty before init creates the box.
     */
    private String currentSearchText() {
        return this.searchBox == null ? "" : this.searchBox.getValue().trim();
    }

    private String normalizedSortText(String value) {
        return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
    }

    private String normalizedSearchText() {
        return this.currentSearchText().toLowerCase(Locale.ROOT);
    }

    /**
     * The sort and radius controls each start at a quarter of the row, clamped to their own
     * minimum and maximum widths, and search gets the rest minus two gaps. If that leaves search
     * under searchMinWidth, sort and then radius give up width down to their minimums, and search
     * never drops below its minimum. Example: with 260 available, 4-pixel gaps, sort limits
     * 60..100, radius limits 80..120 and a search minimum of 120, sort starts at 65 and radius at
     * 80, so search would be 107. Sort then shrinks by 5 to 60, radius cannot shrink, and search
     * is held at 120.
     */
    private SearchControlsLayout searchControlsLayout(PanelLayout layout) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int x = layout.panelX() + menuLayout.searchControlsXPadding();
        int y = layout.panelY() + menuLayout.searchControlsYOffset();
        int available = layout.panelWidth() - (menuLayout.searchControlsXPadding() * 2);
        int sortWidth = Math.max(menuLayout.sortControlMinWidth(), Math.min(menuLayout.sortControlMaxWidth(), available / 4));
        int radiusWidth = Math.max(menuLayout.radiusControlMinWidth(), Math.min(menuLayout.radiusControlMaxWidth(), available / 4));
        int searchWidth = available - sortWidth - radiusWidth - (menuLayout.searchControlsGap() * 2);
        if (searchWidth < menuLayout.searchMinWidth()) {
            int deficit = menuLayout.searchMinWidth() - searchWidth;
            int sortShrink = Math.min(deficit, Math.max(0, sortWidth - menuLayout.sortControlMinWidth()));
            sortWidth -= sortShrink;
            deficit -= sortShrink;
            int radiusShrink = Math.min(deficit, Math.max(0, radiusWidth - menuLayout.radiusControlMinWidth()));
            radiusWidth -= radiusShrink;
            searchWidth = Math.max(menuLayout.searchMinWidth(), available - sortWidth - radiusWidth - (menuLayout.searchControlsGap() * 2));
        }
        int sortX = x + searchWidth + menuLayout.searchControlsGap();
        int radiusX = sortX + sortWidth + menuLayout.searchControlsGap();
        return new SearchControlsLayout(x, y, searchWidth, sortX, sortWidth, radiusX, radiusWidth);
    }

    /**
     * The arrow shows whether the option list is open, and the label names the current sort mode.
     */
    private Component sortDropdownLabel() {
        String arrow = this.sortDropdownOpen ? "^" : "v";
        return Component.translatable(
                "screen.villager_ordinance.village_trade_browser_sort",
                this.sortModeLabel(this.currentSortMode()),
                arrow
        );
    }

    private Component sortModeLabel(VillageTradeBrowserSortMode sortMode) {
        // Each mode's label key is built from its enum name in lowercase.
        return Component.translatable("screen.villager_ordinance.village_trade_browser_sort." + sortMode.name().toLowerCase(Locale.ROOT));
    }

    private Component doneButtonLabel() {
        return Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
                ? Component.translatable("screen.villager_ordinance.village_trade_browser_keep_calling")
                : Component.translatable("screen.villager_ordinance.done");
    }

    /**
     * Holding shift turns on look-at mode: clicks turn the player toward a villager, and cards
     * show coordinates instead of name and profession.
     */
    private boolean lookAtModeActive() {
        return Minecraft12111ClientCompat.hasShiftDown(this.minecraft);
    }

    /**
     * Look-at mode splits the coordinates over two lines, with X and Y in the header and Z in the
     * subline.
     */
    private String rowHeaderLabel(VillageTradeBrowserEntry entry) {
        if (!this.lookAtModeActive()) {
            return entry.displayName();
        }
        VillagerTarget.WorldPosition position = entry.villager().worldPosition();
        return "X " + position.x() + "  Y " + position.y();
    }

    private String rowSubLine(VillageTradeBrowserEntry entry) {
        if (!this.lookAtModeActive()) {
            // Normal subline: profession, level and distance in blocks.
            return this.professionLabel(entry.professionId()) + " L" + entry.villagerLevel() + " • " + entry.distanceBlocks() + "b";
        }
        VillagerTarget.WorldPosition position = entry.villager().worldPosition();
        return "Z " + position.z() + " • L" + entry.villagerLevel() + " • " + entry.distanceBlocks() + "b";
    }

    /**
     * Turns the local player to face the villager's block. It fails when there is no player or
     * level, and when the villager is in another dimension, which it reports in the status line
     * instead.
     */
    private boolean lookAtVillager(VillageTradeBrowserEntry entry) {
        if (this.minecraft == null || this.minecraft.player == null || this.minecraft.level == null) {
            return false;
        }
        LocalPlayer player = this.minecraft.player;
        VillagerTarget.WorldPosition position = entry.villager().worldPosition();
        // For a villager in another dimension, only the status message is set, and the browser
        // stays open to show it.
        if (!this.minecraft.level.dimension().identifier().toString().equals(position.dimensionId())) {
            this.statusMessage = "That villager is no longer in your current dimension.";
            return false;
        }
        // The target is the block's horizontal center, one block above its base, measured from the
        // player's eyes.
        double dx = position.x() + 0.5D - player.getX();
        double dy = position.y() + 1.0D - player.getEyeY();
        double dz = position.z() + 0.5D - player.getZ();
        double horizontalDistance = Math.sqrt((dx * dx) + (dz * dz));
        // atan2 gives the angle from the +X axis; subtracting 90 degrees converts it to Minecraft
        // yaw, where 0 faces +Z. A villager straight along +Z (dx 0, dz 5) gives an atan2 of 90
        // degrees and a yaw of 0. Pitch is negated so that a target above the eyes gives a
        // negative pitch, which looks up.
        float desiredYaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float desiredPitch = (float) -(Mth.atan2(dy, horizontalDistance) * (180.0D / Math.PI));
        desiredPitch = Mth.clamp(desiredPitch, -90.0F, 90.0F);
        player.setYRot(desiredYaw);
        player.setXRot(desiredPitch);
        // Head and body yaw are set along with the view so the model faces the same way. The
        // previous-tick rotations are overwritten so the frame does not interpolate from the old
        // facing.
        player.setYHeadRot(desiredYaw);
        player.setYBodyRot(desiredYaw);
        player.yRotO = desiredYaw;
        player.xRotO = desiredPitch;
        this.statusMessage = "Looking at " + entry.displayName() + ".";
        return true;
    }

    /**
     * Closes without cancelling the pending trade request. When looking fails, the browser stays
     * open so its status message is visible.
     */
    private boolean lookAtVillagerAndClose(VillageTradeBrowserEntry entry) {
        if (!this.lookAtVillager(entry)) {
            return false;
        }
        this.closeBrowser(false);
        return true;
    }

    private void refreshSortDropdownButton() {
        if (this.sortDropdownButton != null) {
            this.sortDropdownButton.setMessage(this.sortDropdownLabel());
        }
    }

    private void refreshDoneButton() {
        if (this.doneButton != null) {
            this.doneButton.setMessage(this.doneButtonLabel());
        }
    }

    /**
     * Closes the list whatever is picked. A new mode is saved to the client config; if saving
     * throws IllegalStateException, the config is installed in memory and the failure is shown.
     * Sorting reorders the grid, so it jumps back to the first row.
     */
    private void applySortMode(VillageTradeBrowserSortMode sortMode) {
        this.sortDropdownOpen = false;
        this.refreshSortDropdownButton();
        if (sortMode == this.currentSortMode()) {
            return;
        }
        ClientConfigModel currentConfig = VillagerOrdinanceConfigState.client();
        ClientConfigModel.VillageTradeMenuConfig menuConfig = currentConfig.villageTradeMenu();
        ClientConfigModel updated = currentConfig.withVillageTradeMenu(menuConfig.withSortMode(sortMode));
        try {
            VillagerOrdinanceConfigFiles.saveClientConfig(updated);
        } catch (IllegalStateException exception) {
            VillagerOrdinanceConfigState.installClientConfig(updated.sanitized());
            this.statusMessage = "Changed browser sort locally, but failed to save the client config.";
        }
        this.scrollIndex = 0;
        this.updateScrollButtons();
    }

    /**
     * Draws the option list on top of the widgets, one option per optionHeight band in enum order,
     * matching the index math in mouseClicked; the current mode is drawn in the accent color.
     */
    private void renderSortDropdown(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, PanelLayout layout) {
        SortDropdownLayout dropdownLayout = this.sortDropdownPanelLayout(layout);
        guiGraphics.pose().pushMatrix();
        guiGraphics.fill(
                dropdownLayout.x(),
                dropdownLayout.y(),
                dropdownLayout.x() + dropdownLayout.width(),
                dropdownLayout.y() + dropdownLayout.height(),
                0xE0151B20
        );
        guiGraphics.outline(
                dropdownLayout.x(),
                dropdownLayout.y(),
                dropdownLayout.width(),
                dropdownLayout.height(),
                PANEL_BORDER
        );
        VillageTradeBrowserSortMode selectedSort = this.currentSortMode();
        VillageTradeBrowserSortMode[] values = VillageTradeBrowserSortMode.values();
        for (int index = 0; index < values.length; index++) {
            VillageTradeBrowserSortMode value = values[index];
            int optionY = dropdownLayout.y() + (index * dropdownLayout.optionHeight());
            boolean hovered = this.contains(mouseX, mouseY, dropdownLayout.x(), optionY, dropdownLayout.width(), dropdownLayout.optionHeight());
            if (hovered) {
                guiGraphics.fill(dropdownLayout.x() + 1, optionY + 1, dropdownLayout.x() + dropdownLayout.width() - 1, optionY + dropdownLayout.optionHeight() - 1, 0xAA273540);
            }
            guiGraphics.text(
                    this.font,
                    this.sortModeLabel(value),
                    dropdownLayout.x() + 6,
                    optionY + 5,
                    value == selectedSort ? TEXT_ACCENT : TEXT_PRIMARY,
                    false
            );
        }
        guiGraphics.pose().popMatrix();
    }

    /**
     * The option list hangs SORT_DROPDOWN_GAP pixels below the sort button, has the button's
     * width, and is tall enough for every sort mode.
     */
    private SortDropdownLayout sortDropdownPanelLayout(PanelLayout layout) {
        SearchControlsLayout searchLayout = this.searchControlsLayout(layout);
        int optionHeight = SORT_DROPDOWN_OPTION_HEIGHT;
        return new SortDropdownLayout(
                searchLayout.sortX(),
                searchLayout.y() + CONTROL_HEIGHT + SORT_DROPDOWN_GAP,
                searchLayout.sortWidth(),
                optionHeight,
                VillageTradeBrowserSortMode.values().length * optionHeight
        );
    }

    /**
     * Covers the sort button, the gap and the option list as one rectangle, used to suppress item
     * tooltips beneath them.
     */
    private Bounds sortDropdownBounds(PanelLayout layout) {
        SearchControlsLayout searchLayout = this.searchControlsLayout(layout);
        SortDropdownLayout dropdownLayout = this.sortDropdownPanelLayout(layout);
        return new Bounds(
                searchLayout.sortX(),
                searchLayout.y(),
                searchLayout.sortWidth(),
                CONTROL_HEIGHT + SORT_DROPDOWN_GAP + dropdownLayout.height()
        );
    }

    private boolean contains(double mouseX, double mouseY, Bounds bounds) {
        return this.contains(
                mouseX,
                mouseY,
                bounds.x(),
                bounds.y(),
                bounds.width(),
                bounds.height()
        );
    }

    private VillageTradeBrowserEntry entryByUuid(UUID villagerUuid) {
        return this.entryByUuid(this.entries, villagerUuid);
    }

    /**
     * Linear search by villager UUID; returns null when no entry has it.
     */
    private VillageTradeBrowserEntry entryByUuid(List<VillageTradeBrowserEntry> source, UUID villagerUuid) {
        for (VillageTradeBrowserEntry entry : source) {
            if (entry.villager().villagerUuid().equals(villagerUuid)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Inverse of renderRows: turns a mouse point into a filteredEntries index plus the card's
     * origin and width. Row and column come from dividing the offset inside the list padding by
     * the row and column strides. A final bounds check rejects points in the gaps between cards,
     * and the index check rejects empty slots after the last entry. With 60-pixel rows and a
     * 4-pixel gap, a point 130 pixels below the padding is in row 2, 2 pixels into it.
     */
    private RowHit rowHit(double mouseX, double mouseY, ListLayout listLayout) {
        if (!this.contains(mouseX, mouseY, listLayout.x(), listLayout.y(), listLayout.width(), listLayout.height())) {
            return null;
        }
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int cardWidth = this.cardWidth(listLayout);
        int localY = (int) mouseY - (listLayout.y() + menuLayout.listInnerPadding());
        if (localY < 0) {
            return null;
        }
        int rowStride = menuLayout.rowHeight() + menuLayout.rowGap();
        int row = localY / rowStride;
        if (row < 0 || row >= this.visibleRowCount(listLayout)) {
            return null;
        }
        int localX = (int) mouseX - (listLayout.x() + menuLayout.listInnerPadding());
        if (localX < 0) {
            return null;
        }
        int columnStride = cardWidth + menuLayout.rowGap();
        int column = localX / columnStride;
        if (column < 0 || column >= menuLayout.gridColumns()) {
            return null;
        }
        int rowX = listLayout.x() + menuLayout.listInnerPadding() + (column * columnStride);
        int rowY = listLayout.y() + menuLayout.listInnerPadding() + (row * rowStride);
        if (!this.contains(mouseX, mouseY, rowX, rowY, cardWidth, menuLayout.rowHeight())) {
            return null;
        }
        int entryIndex = (this.scrollIndex + row) * menuLayout.gridColumns() + column;
        List<VillageTradeBrowserEntry> filteredEntries = this.filteredEntries();
        if (entryIndex < 0 || entryIndex >= filteredEntries.size()) {
            return null;
        }
        return new RowHit(entryIndex, rowX, rowY, cardWidth);
    }

    /**
     * Finds where a villager's card sits at the current scroll position by walking the visible
     * grid; returns null if the card is filtered out or scrolled off.
     */
    private RowHit rowHitForVillager(UUID villagerUuid, ListLayout listLayout) {
        List<VillageTradeBrowserEntry> filteredEntries = this.filteredEntries();
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int cardWidth = this.cardWidth(listLayout);
        for (int row = 0; row < this.visibleRowCount(listLayout); row++) {
            int rowStartIndex = (this.scrollIndex + row) * menuLayout.gridColumns();
            if (rowStartIndex >= filteredEntries.size()) {
                break;
            }
            for (int column = 0; column < menuLayout.gridColumns(); column++) {
                int entryIndex = rowStartIndex + column;
                if (entryIndex < 0 || entryIndex >= filteredEntries.size()) {
                    break;
                }
                VillageTradeBrowserEntry entry = filteredEntries.get(entryIndex);
                if (!entry.villager().villagerUuid().equals(villagerUuid)) {
                    continue;
                }
                int rowX = listLayout.x() + menuLayout.listInnerPadding() + (column * (cardWidth + menuLayout.rowGap()));
                int rowY = listLayout.y() + menuLayout.listInnerPadding() + (row * (menuLayout.rowHeight() + menuLayout.rowGap()));
                return new RowHit(entryIndex, rowX, rowY, cardWidth);
            }
        }
        return null;
    }

    /**
     * The track hugs the card's right edge inside scrollbarRightPadding and runs from the offer
     * area to SCROLLBAR_BOTTOM_PADDING above the card bottom, at least MIN_SCROLLBAR_HANDLE_HEIGHT
     * tall. The handle height is the visible share of the offers, and its position is the offset's
     * share of maxOfferScroll. Example: a 40-pixel track with 3 of 8 offers visible gives a handle
     * of round(15.0) = 15; maxOfferScroll is 5, so offset 2 places it round(25 * 0.4) = 10 pixels
     * down.
     */
    private ScrollbarLayout scrollbarLayout(int rowX, int rowY, int rowWidth, VillageTradeBrowserEntry entry) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int trackX = rowX + rowWidth - menuLayout.scrollbarWidth() - menuLayout.scrollbarRightPadding();
        int trackY = rowY + menuLayout.offerAreaYOffset();
        int trackHeight = Math.max(MIN_SCROLLBAR_HANDLE_HEIGHT, menuLayout.rowHeight() - menuLayout.offerAreaYOffset() - SCROLLBAR_BOTTOM_PADDING);
        int maxOfferScroll = this.maxOfferScroll(entry);
        int visibleRows = this.visibleOfferRowCount();
        int totalRows = Math.max(1, this.totalOfferRows(entry));
        int handleHeight = maxOfferScroll <= 0
                ? trackHeight
                : Math.max(MIN_SCROLLBAR_HANDLE_HEIGHT, Math.round(trackHeight * (visibleRows / (float) totalRows)));
        int offset = this.offerScrollOffsets.getOrDefault(entry.villager().villagerUuid(), 0);
        int handleTravel = Math.max(0, trackHeight - handleHeight);
        int handleY = trackY + (maxOfferScroll <= 0 ? 0 : Math.round(handleTravel * (offset / (float) maxOfferScroll)));
        return new ScrollbarLayout(trackX, trackY, menuLayout.scrollbarWidth(), trackHeight, handleHeight, handleY);
    }

    /**
     * Positions the offers so the handle is centered on the mouse. The handle's top is clamped to
     * the track, turned into a fraction of the travel, and rounded to an offset. Continuing the
     * 40-pixel example, a mouse 20 pixels into the track puts the handle top at 12.5, a fraction
     * of 0.5, and an offset of round(2.5) = 3. A travel of at least 1 avoids dividing by zero when
     * the handle fills the track.
     */
    private void updateDraggedScrollbar(VillageTradeBrowserEntry entry, double mouseY, ScrollbarLayout scrollbarLayout) {
        int maxOfferScroll = this.maxOfferScroll(entry);
        if (maxOfferScroll <= 0) {
            // A card that cannot scroll has its offset reset to 0.
            this.offerScrollOffsets.put(entry.villager().villagerUuid(), 0);
            return;
        }
        int handleTravel = Math.max(1, scrollbarLayout.trackHeight() - scrollbarLayout.handleHeight());
        double relativeY = mouseY - scrollbarLayout.handleHeight() / 2.0D;
        double clampedY = Math.max(scrollbarLayout.trackY(), Math.min(scrollbarLayout.trackY() + handleTravel, relativeY));
        double fraction = (clampedY - scrollbarLayout.trackY()) / handleTravel;
        int targetOffset = Math.max(0, Math.min(maxOfferScroll, (int) Math.round(fraction * maxOfferScroll)));
        this.offerScrollOffsets.put(entry.villager().villagerUuid(), targetOffset);
    }

    /**
     * Text that fits is returned unchanged; otherwise it is cut short enough to leave room for the
     * three-dot ellipsis, which is then appended.
     */
    private String trimToWidth(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        return this.font.plainSubstrByWidth(text, Math.max(0, maxWidth - this.font.width("..."))) + "...";
    }

    /**
     * Sizes the panel from the config's target grid. The width is columns times targetCardWidth
     * plus gaps and padding; the height is visibleRowsTarget rows plus gaps, padding and the top
     * and bottom margins. Each dimension is capped at the screen size minus 8, and the panel is
     * centered.
     */
    private PanelLayout layout() {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int listInnerWidth = menuLayout.gridColumns() * menuLayout.targetCardWidth() + ((menuLayout.gridColumns() - 1) * menuLayout.rowGap());
        int contentWidth = listInnerWidth + (menuLayout.listInnerPadding() * 2);
        int panelWidth = Math.min(
                contentWidth + menuLayout.listXOffset() + menuLayout.listRightPadding(),
                this.width - 8
        );
        int contentHeight = menuLayout.visibleRowsTarget() * menuLayout.rowHeight() + ((menuLayout.visibleRowsTarget() - 1) * menuLayout.rowGap());
        int contentRegionHeight = menuLayout.listInnerPadding() * 2 + contentHeight;
        int panelHeightTarget = menuLayout.contentTopOffset() + contentRegionHeight + menuLayout.contentBottomMargin() + menuLayout.listBottomPadding();
        int panelHeight = Math.min(panelHeightTarget, this.height - 8);
        int panelX = (this.width - panelWidth) / 2;
        int panelY = (this.height - panelHeight) / 2;
        return new PanelLayout(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * The list area is the panel minus the configured offsets on each side; the grid, the cards
     * and all hit tests are measured from it.
     */
    private ListLayout listLayout(PanelLayout layout) {
        ClientConfigModel.VillageTradeMenuLayoutConfig menuLayout = this.currentLayoutConfig();
        int x = layout.panelX() + menuLayout.listXOffset();
        int y = layout.panelY() + menuLayout.contentTopOffset();
        int width = layout.panelWidth() - menuLayout.listXOffset() - menuLayout.listRightPadding();
        int height = layout.panelHeight() - (menuLayout.contentTopOffset() + menuLayout.contentBottomMargin() + menuLayout.listBottomPadding());
        return new ListLayout(x, y, width, height);
    }

    private void drawInsetPanelBackground(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xB0151B20);
        guiGraphics.outline(x, y, width, height, PANEL_BORDER);
    }

    /**
     * Edges are inclusive on all four sides, so a point exactly on x + width still counts as
     * inside.
     */
    private boolean contains(double mouseX, double mouseY, int x, int y, int width, int height) {
        return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
    }

    @Override
    public List<JeiExclusionArea> villagerOrdinanceJeiExclusionAreas() {
        PanelLayout layout = this.layout();
        List<JeiExclusionArea> areas = new ArrayList<>();
        areas.add(new JeiExclusionArea(layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight()));
        if (this.sortDropdownOpen) {
            SortDropdownLayout dropdownLayout = this.sortDropdownPanelLayout(layout);
            areas.add(new JeiExclusionArea(dropdownLayout.x(), dropdownLayout.y(), dropdownLayout.width(), dropdownLayout.height()));
        }
        return VillagerOrdinanceJeiExclusionProvider.copyOf(areas);
    }

    private record PanelLayout(int panelX, int panelY, int panelWidth, int panelHeight) {
    }

    private record ListLayout(int x, int y, int width, int height) {
    }

    private record SearchControlsLayout(int searchX, int y, int searchWidth, int sortX, int sortWidth, int radiusX, int radiusWidth) {
    }

    /**
     * The card under the mouse or of a given villager: its filteredEntries index, the card's
     * top-left corner and its width.
     */
    private record RowHit(int entryIndex, int rowX, int rowY, int rowWidth) {
    }

    private record ScrollbarLayout(int trackX, int trackY, int trackWidth, int trackHeight, int handleHeight, int handleY) {
    }

    /**
     * optionHeight is the height of one option's band, and height covers all options together.
     */
    private record SortDropdownLayout(int x, int y, int width, int optionHeight, int height) {
    }

    private record Bounds(int x, int y, int width, int height) {
    }

    /**
     * Slider bound to the enclosing screen's radius. Its 0..1 value maps through
     * sliderValueForRadius and radiusForSliderValue, and its label shows the radius and the
     * current maximum.
     */
    private final class BrowserRadiusSlider extends AbstractSliderButton {
        private BrowserRadiusSlider(int x, int y, int width) {
            // Starts at 0 and is positioned straight away by syncToCurrentRadius, which reads
            // browserRadius from the enclosing screen.
            super(x, y, width, CONTROL_HEIGHT, Component.empty(), 0.0D);
            this.syncToCurrentRadius();
        }

        private void syncToCurrentRadius() {
            // Setting the value field directly moves the knob without calling applyValue, so
            // syncing never starts a debounce.
            this.value = sliderValueForRadius(browserRadius);
            this.updateMessage();
        }

        @Override
        protected void updateMessage() {
            this.setMessage(Component.translatable(
                    "screen.villager_ordinance.village_trade_browser_radius",
                    browserRadius,
                    effectiveSliderMaxRadius()
            ));
        }

        @Override
        protected void applyValue() {
            // Each knob move becomes a rounded radius and goes to handleRadiusSliderChanged, which
            // debounces the request.
            handleRadiusSliderChanged(radiusForSliderValue(this.value));
        }
    }
}
