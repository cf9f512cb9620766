/*
 * Extends the vanilla merchant screen with a toggleable side panel that drives a server-side
 * villager reroll cycle and shows synced cycle, villager and POI details. Each client tick, and
 * most input events, re-read the synced state for this villager. When chosen, that state rewrites
 * the menu's offer list, and it also sets button visibility, enabled state, labels and POI button
 * placement. The current condition tree and view preferences are sent through the packet sender on
 * init, every 20 ticks and on panel toggles. Opening a child screen sets a flag so that closing
 * this screen does not stop a running cycle, and vanilla scroll and drag state is reached by
 * reflection on private merchant-screen fields.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.ClientItemStackSnapshots;
import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorModel;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileCollection;
import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.PanelPlacement;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestDetrainPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestNearestMatchRollbackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStartAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStopAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.sync.SyncedVillagerState;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Also reports, through VillagerOrdinanceJeiExclusionProvider, the screen rectangles covered by
 * its own buttons and by the side panel while that panel is open.
 */
public final class VillagerOrdinanceMerchantScreen extends MerchantScreen implements
    VillagerOrdinanceJeiExclusionProvider {
    private static final Identifier VILLAGER_TEXTURE = Objects.requireNonNull(
        Identifier.tryParse("textures/gui/container/villager2.png"),
        "villagerTexture"
    );
    private static final int TEXTURE_WIDTH = 512;
    private static final int TEXTURE_HEIGHT = 256;
    /**
     * Colours are ARGB ints; the 0xD0 alpha on the panel fill leaves it partly see-through, while
     * text and border colours use full 0xFF alpha.
     */
    private static final int PANEL_BACKGROUND = 0xD0101519;
    private static final int PANEL_BORDER = 0xFF557385;
    private static final int TEXT_PRIMARY = 0xFFEAF4F6;
    private static final int TEXT_MUTED = 0xFF9EB1BC;
    private static final int TEXT_ACCENT = 0xFFF7C65D;
    /**
     * Panel width for the LEFT and RIGHT placements; layout() uses a narrower 220 for
     * COMPACT_OVERLAY.
     */
    private static final int PANEL_WIDTH = 244;
    private static final int OFFER_LIST_X = 5;
    private static final int OFFER_LIST_Y = 18;
    private static final int OFFER_ROW_WIDTH = 88;
    private static final int OFFER_ROW_HEIGHT = 20;
    /**
     * Number of trade rows the vanilla list shows at once; the combined offer list scrolls only
     * when it holds more than this, and the largest scroll offset is the count minus 7.
     */
    private static final int OFFER_ROW_COUNT = 7;
    /**
     * Position of the vanilla XP progress bar relative to leftPos/topPos, used only to centre the
     * "Next: N XP" label over it.
     */
    private static final int PROGRESS_BAR_X = 136;
    private static final int PROGRESS_BAR_Y = 16;
    private static final int PROGRESS_BAR_WIDTH = 102;
    /**
     * Hit box of the vanilla trade scrollbar relative to leftPos/topPos; the thumb can travel 139
     * - 27 = 112 pixels, which mouseDragged maps onto the scroll range.
     */
    private static final int SCROLL_BAR_X = 94;
    private static final int SCROLL_BAR_Y = 18;
    private static final int SCROLL_BAR_WIDTH = 6;
    private static final int SCROLL_BAR_HEIGHT = 139;
    private static final int SCROLL_THUMB_HEIGHT = 27;
    private static final int POI_BUTTON_HEIGHT = 20;
    private static final int POI_BUTTON_ROW_SPACING = 24;
    private static final int POI_BUTTON_COLUMN_SPACING = 4;
    /**
     * Client container ticks between periodic state requests; at the standard 20 ticks per second
     * this resends the condition tree about once a second.
     */
    private static final int STATE_SYNC_INTERVAL_TICKS = 20;
    /**
     * Continuous hover time on the same POI button before its tooltip appears: 2.5 seconds.
     */
    private static final long POI_TOOLTIP_HOVER_DELAY_NANOS = 2_500_000_000L;
    /**
     * Fixed settings object sent with every start-cycle request; this screen never builds settings
     * of its own.
     */
    private static final CycleSettings SERVER_MANAGED_CYCLE_SETTINGS = new CycleSettings(20, Integer.MAX_VALUE, Long.MAX_VALUE);
    /**
     * Private MerchantScreen fields, looked up once by name when the class loads; every read or
     * write goes through the helpers below, which turn an IllegalAccessException into an
     * IllegalStateException.
     */
    private static final Field TRADE_BUTTONS_FIELD = findField("tradeOfferButtons");
    private static final Field SCROLL_OFF_FIELD = findField("scrollOff");
    private static final Field DRAGGING_FIELD = findField("isDragging");

    private final VillagerTarget villagerTarget;
    private final ClientPacketSender packetSender;
    /**
     * One button per POI action, filled in addOverlayButtons; EnumMap iterates in enum declaration
     * order, which fixes render order and which button wins the hover lookup when several overlap.
     */
    private final EnumMap<PoiDebugState.PoiAction, Button> poiButtons = new EnumMap<>(PoiDebugState.PoiAction.class);
    /**
     * Trade view already in the sync cache when the screen was built, or null; decideTradeRender
     * compares it by identity to tell whether a newer state object has arrived since opening.
     */
    private final TradeViewState initialSyncedTradeViewState;
    private Button refreshButton;
    private Button rollbackButton;
    private Button conditionsButton;
    private Button cycleButton;
    private Button detrainButton;
    private Button toggleInfoButton;
    private Button togglePoiButton;
    private Button showOverlayButton;
    private Button closeOverlayButton;
    private Button pickupButton;
    private Button inventoryButton;
    private Button tradeBrowserButton;
    private Button settingsButton;
    /**
     * Panel flags are replaced from persisted values in the constructor; the overlay itself always
     * starts hidden for each new screen instance.
     */
    private boolean showVillagerInfoPanel = true;
    private boolean showPoiDebugPanel = true;
    private boolean showOrdinanceOverlay = false;
    /**
     * Set by the first requestCurrentState call; toggleCycle only sends a request when this is
     * still false.
     */
    private boolean requestedInitialSync;
    /**
     * Latch: once decideTradeRender reports a fresh trade view, it stays true for the life of this
     * screen, so synced offers keep replacing the vanilla list from then on.
     */
    private boolean receivedFreshTradeViewState;
    /**
     * Set just before opening a child screen so that the resulting removed() call skips the
     * stop-cycle request; removed() clears it again.
     */
    private boolean suppressStopOnRemoved;
    private int stateSyncTicker;
    /**
     * Scroll positions of the two inset panels in pixels; they are reset to 0 on toggles and
     * re-clamped every frame against current content height.
     */
    private int villagerInfoScrollOffset;
    private int poiDebugScrollOffset;
    /**
     * Which POI action the pointer is resting on and when that hover began, measured with
     * System.nanoTime; cleared whenever no tooltip should be pending.
     */
    private PoiDebugState.PoiAction hoveredPoiTooltipAction;
    private long poiTooltipHoverStartedNanos;
    private ConditionProfileCollection conditionProfiles;
    /**
     * Working condition model: a copy of the active profile's model, so edits made through this
     * screen do not touch the profile collection until applyConditionEditorModel replaces both.
     */
    private ConditionEditorModel conditionEditorModel;

    public VillagerOrdinanceMerchantScreen(MerchantMenu menu, Inventory inventory, Component title, VillagerTarget villagerTarget, ClientPacketSender packetSender) {
        super(menu, inventory, title);
        // Profiles load before the model because the model is copied from the active profile; the
        // POI panel default falls back to the client config setting when nothing is persisted.
        this.conditionProfiles = ConditionEditorPersistence.currentProfiles();
        this.conditionEditorModel = conditionProfiles.activeProfile().model().copy();
        this.villagerTarget = villagerTarget;
        this.packetSender = packetSender;
        this.initialSyncedTradeViewState = VillagerOrdinanceClientSyncState.stateFor(villagerTarget.villagerUuid())
            .map(SyncedVillagerState::tradeViewState)
            .orElse(null);
        this.showVillagerInfoPanel = ConditionEditorPersistence.currentVillagerInfoPanelVisible(true);
        this.showPoiDebugPanel = ConditionEditorPersistence.currentPoiDebugPanelVisible(
            clientConfig().localUiBehavior().showPoiDebugPanelByDefault()
        );
    }

    @Override
    protected void init() {
        super.init();
        this.stateSyncTicker = 0;
        this.addOverlayButtons();
        this.syncTradeListUi(displayedTradeViewState());
        this.updateButtonState();
        this.requestCurrentState();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (VillagerOrdinanceKeyBindings.toggleOverlay().matches(event)) {
            this.toggleOrdinanceOverlay();
            return true;
        }
        this.updateButtonState();
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        this.updateButtonState();
        return super.keyReleased(event);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        this.syncTradeListUi(displayedTradeViewState());
        this.updateButtonState();
        this.stateSyncTicker++;
        if (this.stateSyncTicker >= STATE_SYNC_INTERVAL_TICKS) {
            this.stateSyncTicker = 0;
            this.requestCurrentState();
        }
    }

    @Override
    public void removed() {
        this.resetPoiTooltipHover();
        this.pushHiddenViewPreferences();
        if (!this.suppressStopOnRemoved) {
            this.syncedState()
                .filter(state -> state.cycleViewState().active())
                .ifPresent(ignored -> this.packetSender.send(new C2SStopAutoCyclePayload(this.villagerTarget)));
        }
        // Cleared unconditionally so that a later real close, for example after returning from a
        // child screen, stops the cycle again.
        this.suppressStopOnRemoved = false;
        super.removed();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        TradeViewState tradeViewState = this.displayedTradeViewState();
        // Offers are synced before vanilla renders so that the list drawn this frame already
        // reflects the latest synced trade view and scroll clamp.
        this.syncTradeListUi(tradeViewState);

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        this.renderXpNeededForNextLevel(guiGraphics);
        // With the overlay hidden, only the vanilla screen and the optional XP label are drawn.
        if (!this.showOrdinanceOverlay) {
            return;
        }

        // The panel body starts at panelY + 124: the third button row sits at +90 and is 20 high,
        // so this leaves a 14-pixel gap below it. mouseScrolled uses the same offset so hit tests
        // match what is drawn.
        PanelLayout layout = this.layout();
        Optional<SyncedVillagerState> syncedState = this.syncedState();
        Optional<OverlayPanelsLayout> overlayPanelsLayout = syncedState.map(state ->
            this.overlayPanelsLayout(layout, layout.panelY() + 124, state)
        );
        // The panel fill is drawn after super, which has already drawn every button, so the
        // overlay buttons are drawn a second time to appear above the fill.
        this.renderOverlayBackgrounds(guiGraphics, layout, overlayPanelsLayout);
        this.renderOverlayWidgets(guiGraphics, mouseX, mouseY, partialTick);

        guiGraphics.pose().pushMatrix();
        this.drawPanelTitle(guiGraphics, layout, Component.literal("Villager Ordinance"));

        // Two header lines at +18 and +30 sit between the title at +8 and the first button row at
        // +42; both are trimmed to the width left of the header buttons.
        int headerX = layout.panelX() + 10;
        int headerY = layout.panelY() + 18;
        int headerWidth = this.overlayHeaderTextWidth(layout, headerX);
        guiGraphics.text(
            this.font,
            Component.literal(this.trimOverlayHeaderText("Profile: " + conditionProfiles.activeProfileName(), headerWidth)),
            headerX,
            headerY,
            TEXT_PRIMARY,
            false
        );
        guiGraphics.text(
            this.font,
            Component.literal(this.trimOverlayHeaderText("Conditions: " + conditionEditorModel.summary(), headerWidth)),
            headerX,
            headerY + 12,
            TEXT_MUTED,
            false
        );

        int bodyY = layout.panelY() + 124;
        // Until the sync cache holds an entry for this villager, only a waiting message is shown
        // and the detail panels are skipped.
        if (syncedState.isEmpty()) {
            guiGraphics.textWithWordWrap(
                this.font,
                Component.literal("Waiting for synced villager state from the server."),
                layout.panelX() + 10,
                bodyY,
                layout.panelWidth() - 20,
                TEXT_PRIMARY
            );
            guiGraphics.pose().popMatrix();
            return;
        }

        SyncedVillagerState state = syncedState.get();
        // The cycle summary is shown only when both detail panels are hidden, because
        // overlayPanelsLayout then starts the panels below the summary instead of at bodyY.
        if (!this.prioritizeDetailPanels()) {
            this.renderCycleSummary(guiGraphics, layout, bodyY, state.cycleViewState());
        }

        guiGraphics.pose().popMatrix();

        if (overlayPanelsLayout.isPresent()) {
            OverlayPanelsLayout panelsLayout = overlayPanelsLayout.get();
            // Scroll offsets are clamped again on every frame because new synced content, a toggle
            // or a resize can shrink the maximum below the stored value.
            panelsLayout.infoPanelLayout().ifPresent(infoPanelLayout -> {
                this.villagerInfoScrollOffset = this.clampInfoPanelScrollOffset(
                    this.villagerInfoScrollOffset,
                    layout,
                    infoPanelLayout.height(),
                    state.villagerInfoState()
                );
                this.renderInfoPanel(guiGraphics, layout, infoPanelLayout.y(), infoPanelLayout.height(), state.villagerInfoState(), this.villagerInfoScrollOffset);
            });

            panelsLayout.poiPanelLayout().ifPresent(resolvedPoiPanelLayout -> {
                this.poiDebugScrollOffset = this.clampPoiDebugScrollOffset(this.poiDebugScrollOffset, layout, resolvedPoiPanelLayout.height(), state.poiDebugState());
                this.renderPoiPanel(guiGraphics, layout, resolvedPoiPanelLayout.y(), resolvedPoiPanelLayout.height(), state.poiDebugState(), this.poiDebugScrollOffset);
            });
        }

        // Drawn last so the tooltip lands above the panels and buttons.
        this.renderPoiActionTooltip(guiGraphics, mouseX, mouseY);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(guiGraphics, mouseX, mouseY, partialTick);
    }

    /**
     * Lays out every overlay button from the current PanelLayout and registers it as a renderable
     * widget; visibility and enabled state are left to updateButtonState.
     */
    private void addOverlayButtons() {
        PanelLayout layout = this.layout();
        int buttonX = layout.panelX() + 10;
        int buttonY = layout.panelY() + 42;
        int splitButtonGap = 4;
        int columnGap = 4;
        int innerWidth = layout.panelWidth() - 20;
        // With the 244-wide panel, the inner width is 224: the left column is 102 and the right is
        // 118. The reroll and rollback buttons are both 49, Conditions is 84 beside a 30-wide
        // inventory button, and Detrain is 78 beside a 36-wide pickup button.
        int leftColumnWidth = Math.min(102, (innerWidth - columnGap) / 2);
        int rightColumnWidth = innerWidth - columnGap - leftColumnWidth;
        int buttonRightX = buttonX + leftColumnWidth + columnGap;
        int splitButtonWidth = (leftColumnWidth - splitButtonGap) / 2;
        int rollbackButtonWidth = leftColumnWidth - splitButtonWidth - splitButtonGap;
        int inventoryButtonWidth = 30;
        int pickupButtonWidth = 36;
        int conditionsButtonWidth = rightColumnWidth - inventoryButtonWidth - splitButtonGap;
        int detrainButtonWidth = rightColumnWidth - pickupButtonWidth - splitButtonGap;
        int showButtonWidth = 26;
        int headerButtonGap = 4;
        int closeButtonWidth = 20;
        int tradeBrowserButtonWidth = 34;
        int settingsButtonWidth = 30;
        // The "VO" opener is centred under the merchant GUI, moved up if needed so it stays at
        // least 24 pixels above the screen bottom.
        int showButtonX = this.leftPos + (this.imageWidth - showButtonWidth) / 2;
        int showButtonY = Math.min(this.topPos + this.imageHeight + 4, this.height - 24);
        // Header buttons are right-aligned from the panel edge: close first, then settings, then
        // trade browser, each 4 pixels apart; overlayHeaderTextWidth relies on the trade browser
        // button being the leftmost.
        int closeButtonX = layout.panelX() + layout.panelWidth() - 8 - closeButtonWidth;
        int settingsButtonX = closeButtonX - headerButtonGap - settingsButtonWidth;
        int tradeBrowserButtonX = settingsButtonX - headerButtonGap - tradeBrowserButtonWidth;
        int conditionsButtonX = buttonRightX;
        int inventoryButtonX = conditionsButtonX + conditionsButtonWidth + splitButtonGap;
        int detrainButtonX = buttonRightX;
        int pickupButtonX = detrainButtonX + detrainButtonWidth + splitButtonGap;
        int closeButtonY = layout.panelY() + 6;

        this.showOverlayButton = this.addRenderableWidget(
            Button.builder(Component.literal("VO"), button -> this.openOrdinanceOverlay())
                .bounds(showButtonX, showButtonY, showButtonWidth, 18)
                .build()
        );
        this.closeOverlayButton = this.addRenderableWidget(
            Button.builder(Component.literal("X"), button -> this.closeOrdinanceOverlay())
                .bounds(closeButtonX, closeButtonY, closeButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.tradeBrowserButton = this.addRenderableWidget(
            Button.builder(
                    Component.translatable("screen.villager_ordinance.trade_browser_short"),
                    button -> this.openTradeBrowser()
                )
                .bounds(tradeBrowserButtonX, closeButtonY, tradeBrowserButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.settingsButton = this.addRenderableWidget(
            Button.builder(
                    Component.translatable("screen.villager_ordinance.settings_short"),
                    button -> this.openConfigScreen()
                )
                .bounds(settingsButtonX, closeButtonY, settingsButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.refreshButton = this.addRenderableWidget(
            Button.builder(Component.translatable("screen.villager_ordinance.reroll"), button -> this.requestManualReroll())
                .bounds(buttonX, buttonY, splitButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.rollbackButton = this.addRenderableWidget(
            Button.builder(this.rollbackButtonLabel(), button -> this.requestNearestMatchRollback(Minecraft12111ClientCompat.hasShiftDown(this.minecraft)))
                .bounds(buttonX + splitButtonWidth + splitButtonGap, buttonY, rollbackButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.conditionsButton = this.addRenderableWidget(
            Button.builder(Component.translatable("screen.villager_ordinance.conditions"), button -> this.openConditionEditor())
                .bounds(conditionsButtonX, buttonY, conditionsButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.inventoryButton = this.addRenderableWidget(
            Button.builder(
                    Component.translatable("screen.villager_ordinance.inventory_short"),
                    button -> this.openInventoryViewer()
                )
                .bounds(inventoryButtonX, buttonY, inventoryButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.cycleButton = this.addRenderableWidget(
            Button.builder(Component.translatable("screen.villager_ordinance.start_cycle"), button -> this.toggleCycle())
                .bounds(buttonX, buttonY + POI_BUTTON_ROW_SPACING, leftColumnWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.detrainButton = this.addRenderableWidget(
            Button.builder(Component.translatable("screen.villager_ordinance.detrain"), button -> this.openDetrainConfirmation())
                .bounds(detrainButtonX, buttonY + POI_BUTTON_ROW_SPACING, detrainButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.pickupButton = this.addRenderableWidget(
            Button.builder(
                    Component.translatable("screen.villager_ordinance.pickup_short"),
                    button -> this.requestPickupVillager()
                )
                .bounds(pickupButtonX, buttonY + POI_BUTTON_ROW_SPACING, pickupButtonWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.toggleInfoButton = this.addRenderableWidget(
            Button.builder(this.toggleInfoLabel(), button -> {
                    // Toggling a panel resets its scroll, persists both flags, relabels itself and
                    // resends view preferences, so the server's view of which panels are open
                    // follows the toggle at once.
                    this.showVillagerInfoPanel = !this.showVillagerInfoPanel;
                    this.villagerInfoScrollOffset = 0;
                    this.rememberPanelVisibility();
                    button.setMessage(this.toggleInfoLabel());
                    this.updateButtonState();
                    this.requestCurrentState();
                })
                .bounds(buttonX, buttonY + POI_BUTTON_ROW_SPACING * 2, leftColumnWidth, OFFER_ROW_HEIGHT)
                .build()
        );
        this.togglePoiButton = this.addRenderableWidget(
            Button.builder(this.togglePoiLabel(), button -> {
                    this.showPoiDebugPanel = !this.showPoiDebugPanel;
                    this.poiDebugScrollOffset = 0;
                    // Also clears any pending POI tooltip timer, because the POI buttons are
                    // hidden or shown along with this panel.
                    this.resetPoiTooltipHover();
                    this.rememberPanelVisibility();
                    button.setMessage(this.togglePoiLabel());
                    this.updateButtonState();
                    this.requestCurrentState();
                })
                .bounds(buttonRightX, buttonY + POI_BUTTON_ROW_SPACING * 2, rightColumnWidth, OFFER_ROW_HEIGHT)
                .build()
        );

        // Initial placement puts all actions in two columns at a fixed width of 68.
        // updateButtonState, which init calls right after this, repositions and resizes them by
        // the actions the server reports as available.
        int poiButtonY = this.poiButtonTop(layout, PoiDebugState.PoiAction.values().length);
        int poiIndex = 0;
        for (PoiDebugState.PoiAction action : PoiDebugState.PoiAction.values()) {
            int x = poiIndex % 2 == 0 ? buttonX : buttonRightX;
            int y = poiButtonY + (poiIndex / 2) * POI_BUTTON_ROW_SPACING;
            Button button = this.addRenderableWidget(
                Button.builder(this.actionLabel(action), ignored -> this.requestPoiAction(action))
                    .bounds(x, y, 68, POI_BUTTON_HEIGHT)
                    .build()
            );
            // Rebuilding on a second init puts a new button under each action key, so the map
            // always holds the buttons from the latest init.
            this.poiButtons.put(action, button);
            poiIndex++;
        }
    }

    /**
     * Recomputes visibility, enabled state and labels from the overlay flag, the synced state and
     * the shift key. With no synced state every derived flag is false, so cycle, detrain, reroll,
     * rollback, pickup and every POI button stay inactive.
     */
    private void updateButtonState() {
        Optional<SyncedVillagerState> syncedState = this.syncedState();
        boolean synced = syncedState.isPresent();
        boolean cycleActive = syncedState.map(state -> state.cycleViewState().active()).orElse(false);
        boolean rollbackEnabled = syncedState.map(state -> state.cycleViewState().nearestMatch().rollbackEnabled()).orElse(false);
        boolean candidateStored = syncedState.map(state -> state.cycleViewState().nearestMatch().candidateStored()).orElse(false);
        boolean rollbackAvailable = syncedState.map(state -> state.cycleViewState().nearestMatch().rollbackAvailable()).orElse(false);
        boolean managementEnabled = syncedState.map(state -> state.tradeViewState().managementActionEnabled()).orElse(false);
        boolean pickupEnabled = syncedState.map(state -> state.tradeViewState().pickupActionEnabled()).orElse(false);
        // Holding shift switches the rollback button to clear mode, which changes both its label
        // and the flag that decides whether it is enabled.
        boolean clearRollbackMode = Minecraft12111ClientCompat.hasShiftDown(this.minecraft);

        this.showOverlayButton.active = !this.showOrdinanceOverlay;
        this.showOverlayButton.visible = !this.showOrdinanceOverlay;
        this.closeOverlayButton.active = this.showOrdinanceOverlay;
        this.closeOverlayButton.visible = this.showOrdinanceOverlay;
        this.pickupButton.active = this.showOrdinanceOverlay && synced && pickupEnabled;
        this.pickupButton.visible = this.showOrdinanceOverlay;
        this.inventoryButton.active = this.showOrdinanceOverlay;
        this.inventoryButton.visible = this.showOrdinanceOverlay;
        this.tradeBrowserButton.active = this.showOrdinanceOverlay;
        this.tradeBrowserButton.visible = this.showOrdinanceOverlay;
        this.settingsButton.active = this.showOrdinanceOverlay;
        this.settingsButton.visible = this.showOrdinanceOverlay;
        this.refreshButton.visible = this.showOrdinanceOverlay;
        this.rollbackButton.visible = this.showOrdinanceOverlay;
        this.conditionsButton.visible = this.showOrdinanceOverlay;
        this.cycleButton.visible = this.showOrdinanceOverlay;
        this.detrainButton.visible = this.showOrdinanceOverlay;
        this.toggleInfoButton.visible = this.showOrdinanceOverlay;
        this.togglePoiButton.visible = this.showOrdinanceOverlay;

        // The cycle button stays clickable while a cycle runs even when management is disabled,
        // and a click then sends a stop; starting a cycle needs management enabled.
        this.cycleButton.active = this.showOrdinanceOverlay && synced && (cycleActive || managementEnabled);
        this.detrainButton.active = this.showOrdinanceOverlay && synced && managementEnabled;
        this.refreshButton.active = this.showOrdinanceOverlay && !cycleActive && managementEnabled;
        // Rollback needs the overlay, no running cycle, management and rollback enabled, plus
        // either a stored candidate (shift held) or an available rollback (no shift). For example,
        // candidateStored true and rollbackAvailable false enable the button only while shift is
        // held.
        this.rollbackButton.active = this.showOrdinanceOverlay
            && !cycleActive
            && managementEnabled
            && rollbackEnabled
            && (clearRollbackMode ? candidateStored : rollbackAvailable);
        this.conditionsButton.active = this.showOrdinanceOverlay;
        this.toggleInfoButton.active = this.showOrdinanceOverlay;

        // Without synced state the label still follows shift, so it shows resume or start even
        // though the button is inactive.
        this.cycleButton.setMessage(
            syncedState
                .map(this::cycleButtonLabel)
                .orElse(Component.translatable(
                    Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
                        ? "screen.villager_ordinance.resume_cycle"
                        : "screen.villager_ordinance.start_cycle"
                ))
        );
        this.rollbackButton.setMessage(this.rollbackButtonLabel());
        this.toggleInfoButton.setMessage(this.toggleInfoLabel());
        this.togglePoiButton.setMessage(this.togglePoiLabel());
        // POI buttons are laid out by the available actions only; a button is shown when the
        // overlay and the POI panel are both open and its action is available, and it also needs
        // management to be enabled.
        List<PoiDebugState.PoiAction> availableActions = syncedState.map(state -> state.poiDebugState().availableActions()).orElse(List.of());
        this.positionPoiButtons(this.layout(), availableActions);
        for (Map.Entry<PoiDebugState.PoiAction, Button> entry : this.poiButtons.entrySet()) {
            Button button = entry.getValue();
            boolean available = this.showOrdinanceOverlay && this.showPoiDebugPanel && availableActions.contains(entry.getKey());
            button.visible = available;
            button.active = available && managementEnabled;
        }
    }

    /**
     * Rows are 14 pixels apart with an 18-pixel gap after "Elapsed"; cycleSummaryBottom repeats
     * this arithmetic, so both must change together.
     */
    private void renderCycleSummary(GuiGraphicsExtractor guiGraphics, PanelLayout layout, int y, CycleViewState cycleViewState) {
        this.drawLabelValue(guiGraphics, layout.panelX(), y, layout.panelWidth(), "Status", cycleViewState.status().name());
        y += 14;
        this.drawLabelValue(guiGraphics, layout.panelX(), y, layout.panelWidth(), "Rerolls", this.formatRerollOdds(cycleViewState.rerollsUsed()));
        if (this.showsDynamicRerollsPerTick(cycleViewState)) {
            y += 14;
            this.drawLabelValue(guiGraphics, layout.panelX(), y, layout.panelWidth(), "Rerolls/tick", this.formatRerollsPerTick(cycleViewState));
        }
        if (this.hasNearestMatchDetails(cycleViewState)) {
            y += 14;
            this.drawLabelValue(guiGraphics, layout.panelX(), y, layout.panelWidth(), "Score", this.formatScoreProgress(cycleViewState.nearestMatch().matchedScore(), cycleViewState.nearestMatch().totalScore()));
            y += 14;
            this.drawLabelValue(
                guiGraphics,
                layout.panelX(),
                y,
                layout.panelWidth(),
                "Fields",
                this.formatCountProgress(cycleViewState.nearestMatch().matchedFields(), cycleViewState.nearestMatch().totalFields())
            );
            y += 14;
            this.drawLabelValue(
                guiGraphics,
                layout.panelX(),
                y,
                layout.panelWidth(),
                "Conditions",
                this.formatCountProgress(cycleViewState.nearestMatch().matchedConditions(), cycleViewState.nearestMatch().totalConditions())
            );
        }
        y += 14;
        this.drawLabelValue(guiGraphics, layout.panelX(), y, layout.panelWidth(), "Elapsed", CycleElapsedFormatter.formatTicks(cycleViewState.elapsedTicks()));
        y += 18;

        // The last stop reason, when present, is word-wrapped below the rows within the panel's
        // 10-pixel side margins.
        if (cycleViewState.lastStop() != null) {
            guiGraphics.textWithWordWrap(this.font, Component.literal(cycleViewState.lastStop().uiMessage()), layout.panelX() + 10, y, layout.panelWidth() - 20, TEXT_PRIMARY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        Optional<SyncedVillagerState> syncedState = this.syncedState();
        if (this.showOrdinanceOverlay) {
            PanelLayout layout = this.layout();
            if (syncedState.isPresent()) {
                OverlayPanelsLayout panelsLayout = this.overlayPanelsLayout(layout, layout.panelY() + 124, syncedState.get());
                if (panelsLayout.infoPanelLayout().isPresent()) {
                    InfoPanelLayout infoLayout = panelsLayout.infoPanelLayout().get();
                    if (this.isMouseInInfoPanel(mouseX, mouseY, layout, infoLayout)) {
                        int maxInfoScrollOffset = this.maxInfoPanelScrollOffset(layout, infoLayout.height(), syncedState.get().villagerInfoState());
                        if (maxInfoScrollOffset > 0) {
                            // Each notch moves one text line plus 3 pixels against the wheel
                            // direction; with a 9-pixel font line height that is 12 pixels, and
                            // the new value is clamped to the panel's range.
                            int direction = (int) -Math.signum(verticalAmount) * (this.font.lineHeight + 3);
                            this.villagerInfoScrollOffset = this.clampInfoPanelScrollOffset(
                                this.villagerInfoScrollOffset + direction,
                                layout,
                                infoLayout.height(),
                                syncedState.get().villagerInfoState()
                            );
                            return true;
                        }
                    }
                }
                if (panelsLayout.poiPanelLayout().isPresent()) {
                    PoiPanelLayout poiLayout = panelsLayout.poiPanelLayout().get();
                    if (this.isMouseInPoiPanel(mouseX, mouseY, layout, poiLayout)) {
                        int maxPoiScrollOffset = this.maxPoiDebugScrollOffset(layout, poiLayout.height(), syncedState.get().poiDebugState());
                        if (maxPoiScrollOffset > 0) {
                            int direction = (int) -Math.signum(verticalAmount) * (this.font.lineHeight + 3);
                            this.poiDebugScrollOffset = this.clampPoiDebugScrollOffset(
                                this.poiDebugScrollOffset + direction,
                                layout,
                                poiLayout.height(),
                                syncedState.get().poiDebugState()
                            );
                            return true;
                        }
                    }
                }
            }
            // Scrolling over the open overlay with nothing to scroll is still consumed so it does
            // not reach the trade list underneath.
            if (this.isMouseInOverlayPanel(mouseX, mouseY, layout)) {
                return true;
            }
        }

        TradeViewState tradeViewState = this.displayedTradeViewState();
        // With 7 or fewer combined offers, vanilla handles the wheel; horizontal movement is
        // passed as 0.
        if (!this.canScrollCombinedOffers(tradeViewState)) {
            return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
        }

        int maxScroll = this.maxCombinedScrollOffset(tradeViewState);
        // One row per whole wheel unit, upward for positive amounts; the cast truncates, so a
        // fractional amount such as 0.5 moves nothing.
        this.setScrollOffset(this.clampScrollOffset(this.currentScrollOffset() - (int) verticalAmount, maxScroll));
        this.syncTradeListUi(tradeViewState);
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        TradeViewState tradeViewState = this.displayedTradeViewState();
        if (this.isDraggingScroller() && this.canScrollCombinedOffers(tradeViewState)) {
            int top = this.topPos + SCROLL_BAR_Y;
            int maxScroll = this.maxCombinedScrollOffset(tradeViewState);
            float relative = (float) (event.y() - top - (SCROLL_THUMB_HEIGHT / 2.0F)) / (SCROLL_BAR_HEIGHT - SCROLL_THUMB_HEIGHT);
            this.setScrollOffset(this.clampScrollOffset(Math.round(relative * maxScroll), maxScroll));
            this.syncTradeListUi(tradeViewState);
            return true;
        }

        if (this.showOrdinanceOverlay && this.isMouseInOverlayPanel(event.x(), event.y(), this.layout())) {
            return true;
        }

        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        this.setDraggingScroller(false);
        if (this.canScrollCombinedOffers(this.displayedTradeViewState())
            && event.x() > this.leftPos + SCROLL_BAR_X
            && event.x() < this.leftPos + SCROLL_BAR_X + SCROLL_BAR_WIDTH
            && event.y() > this.topPos + SCROLL_BAR_Y
            && event.y() < this.topPos + SCROLL_BAR_Y + SCROLL_BAR_HEIGHT + 1) {
            this.setDraggingScroller(true);
        }
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Clicks that no widget handled are still consumed inside the open overlay, so they do not
        // fall through to the merchant GUI behind it.
        return this.showOrdinanceOverlay && this.isMouseInOverlayPanel(event.x(), event.y(), this.layout());
    }

    @Override
    public List<VillagerOrdinanceJeiExclusionProvider.JeiExclusionArea> villagerOrdinanceJeiExclusionAreas() {
        List<VillagerOrdinanceJeiExclusionProvider.JeiExclusionArea> areas = new ArrayList<>();
        VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.showOverlayButton);
        if (this.showOrdinanceOverlay) {
            PanelLayout layout = this.layout();
            areas.add(new VillagerOrdinanceJeiExclusionProvider.JeiExclusionArea(
                    layout.panelX(),
                    layout.panelY(),
                    layout.panelWidth(),
                    layout.panelHeight()
            ));
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.closeOverlayButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.refreshButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.rollbackButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.conditionsButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.cycleButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.detrainButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.toggleInfoButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.togglePoiButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.pickupButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.inventoryButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.tradeBrowserButton);
            VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, this.settingsButton);
            this.poiButtons.values().forEach(button -> VillagerOrdinanceJeiExclusionProvider.addWidgetArea(areas, button));
        }
        return VillagerOrdinanceJeiExclusionProvider.copyOf(areas);
    }

    /**
     * Order matters: offers are replaced first because their count sets the scroll limit, the
     * offset is clamped next, and only then are row buttons shown or hidden for the clamped
     * offset.
     */
    private void syncTradeListUi(TradeViewState tradeViewState) {
        this.syncDisplayedOffers(tradeViewState);
        this.clampCombinedScrollOffset(tradeViewState);
        this.syncTradeOfferButtons(tradeViewState);
    }

    /**
     * Replaces the menu's offers with synced previews when decideTradeRender says so; an absent or
     * offer-less trade view leaves the vanilla list in place.
     */
    private void syncDisplayedOffers(TradeViewState tradeViewState) {
        if (tradeViewState == null || tradeViewState.offers().isEmpty()) {
            // Keep vanilla merchant offers as fallback when server data is unavailable.
            return;
        }

        TradeRenderDecision renderDecision = decideTradeRender(
            tradeViewState,
            this.initialSyncedTradeViewState,
            this.receivedFreshTradeViewState,
            this.shouldRenderVisibleOffersFromSyncedState()
        );
        // The decision's freshness flag is written back so that once set, it stays set for later
        // ticks.
        this.receivedFreshTradeViewState = renderDecision.receivedFreshTradeViewState();

        if (!renderDecision.useSyncedVisibleOffers()) {
            return;
        }

        // The menu gets freshly built preview offers each time this runs, visible offers first and
        // locked ones after.
        this.menu.setOffers(this.buildDisplayedOffers(tradeViewState));
    }

    /**
     * Shows one trade button per existing combined row and enables only real visible offers. For
     * example, with scroll offset 2, 8 synced offers and 5 visible: offers 2 to 4 are active, 5 to
     * 7 are shown but inactive, and the seventh button, which would be index 8, is hidden.
     */
    private void syncTradeOfferButtons(TradeViewState tradeViewState) {
        Button[] tradeOfferButtons = this.tradeOfferButtons();
        int scrollOff = this.currentScrollOffset();
        boolean hasSyncedOffers = tradeViewState != null && !tradeViewState.offers().isEmpty();
        int visibleOfferCount = hasSyncedOffers
            ? tradeViewState.visibleOffers().size()
            : this.menu.getOffers().size();
        int combinedOfferCount = this.combinedOfferCount(tradeViewState);
        // While a cycle runs and synced previews drive the list, every row button is inactive, so
        // the previews cannot be used as real trades.
        boolean projectedActiveCycleTradeView = this.syncedState()
                .map(SyncedVillagerState::cycleViewState)
                .map(CycleViewState::active)
                .orElse(false)
            && this.shouldRenderVisibleOffersFromSyncedState();
        for (int index = 0; index < tradeOfferButtons.length; index++) {
            AbstractWidget button = tradeOfferButtons[index];
            int combinedIndex = scrollOff + index;
            boolean rowExists = combinedIndex < combinedOfferCount;
            boolean realOfferRow = combinedIndex < visibleOfferCount;
            button.visible = rowExists;
            button.active = realOfferRow && !projectedActiveCycleTradeView;
        }
    }

    /**
     * Visible offers come first, so any combined index below the visible count is a real offer;
     * this is what syncTradeOfferButtons relies on.
     */
    private MerchantOffers buildDisplayedOffers(TradeViewState tradeViewState) {
        MerchantOffers displayedOffers = new MerchantOffers();

        for (OfferSnapshot visibleOffer : tradeViewState.visibleOffers()) {
            displayedOffers.add(this.createPreviewOffer(visibleOffer));
        }

        for (OfferSnapshot lockedOffer : tradeViewState.lockedOffers()) {
            displayedOffers.add(this.createPreviewOffer(lockedOffer));
        }

        return displayedOffers;
    }

    /**
     * The preview's first cost carries the base price, at least 1, and the gap to the snapshot's
     * actual count becomes the special-price difference. For example, a base price of 12 with a
     * snapshot count of 9 gives a difference of -3. Locked or out-of-stock offers are marked out
     * of stock.
     */
    private MerchantOffer createPreviewOffer(OfferSnapshot offer) {
        ItemStack baseCostA = ClientItemStackSnapshots.toClientItemStack(offer.firstBuyItem());
        ItemStack costA = ClientItemStackSnapshots.toClientItemStack(offer.firstBuyItem());
        ItemStack costB = ClientItemStackSnapshots.toClientItemStack(offer.secondBuyItem());
        ItemStack result = ClientItemStackSnapshots.toClientItemStack(offer.sellItem());

        if (!baseCostA.isEmpty()) {
            baseCostA.setCount(Math.max(1, offer.basePrice()));
        }

        MerchantOffer previewOffer = Minecraft12111ClientCompat.createPreviewMerchantOffer(baseCostA, costB, result, offer.merchantXp());
        if (!costA.isEmpty() && !baseCostA.isEmpty()) {
            previewOffer.setSpecialPriceDiff(costA.getCount() - baseCostA.getCount());
        }
        if (offer.isLocked() || offer.outOfStock()) {
            previewOffer.setToOutOfStock();
        }
        return previewOffer;
    }

    /**
     * While a cycle runs, synced previews are used only when nearest-match rollback is enabled or
     * trade view sync is deferred. When idle, they are used only if the last stop matched a
     * visible or locked offer; with no synced state, the answer is false.
     */
    private boolean shouldRenderVisibleOffersFromSyncedState() {
        return this.syncedState()
            .map(SyncedVillagerState::cycleViewState)
            .map(cycleViewState -> cycleViewState.active()
                ? cycleViewState.nearestMatch().rollbackEnabled() || cycleViewState.tradeViewSyncDeferred()
                : this.isFullProfileMatchStop(cycleViewState.lastStop()))
            .orElse(false);
    }

    /**
     * Pure decision on whether to show synced offers, kept static so it depends only on its
     * arguments. A trade view counts as fresh when it is already latched, or when it has offers
     * and is a different object from the one captured at construction, or none was captured. For
     * example, the very object present at opening, with no forcing flag, leaves the vanilla
     * offers.
     */
    static TradeRenderDecision decideTradeRender(
        TradeViewState tradeViewState,
        TradeViewState initialSyncedTradeViewState,
        boolean receivedFreshTradeViewState,
        boolean shouldRenderVisibleOffersFromSyncedState
    ) {
        Objects.requireNonNull(tradeViewState, "tradeViewState");
        boolean freshTradeViewState = receivedFreshTradeViewState
            || (!tradeViewState.offers().isEmpty()
            && (initialSyncedTradeViewState == null || tradeViewState != initialSyncedTradeViewState));
        boolean useSyncedVisibleOffers = shouldRenderVisibleOffersFromSyncedState || freshTradeViewState;
        return new TradeRenderDecision(useSyncedVisibleOffers, freshTradeViewState);
    }

    /**
     * Only the two matched-offer stop reasons count; a null stop or any other reason returns
     * false.
     */
    private boolean isFullProfileMatchStop(CycleViewState.CycleStopState stopState) {
        return stopState != null
            && (stopState.reason() == CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER
            || stopState.reason() == CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER);
    }

    /**
     * Writes the offset back only when clamping changed it, and returns the clamped value.
     */
    private int clampCombinedScrollOffset(TradeViewState tradeViewState) {
        int currentScrollOff = this.currentScrollOffset();
        int clamped = this.clampScrollOffset(currentScrollOff, this.maxCombinedScrollOffset(tradeViewState));
        if (clamped != currentScrollOff) {
            this.setScrollOffset(clamped);
        }
        return clamped;
    }

    /**
     * For example, 10 combined offers give a maximum offset of 3; 7 or fewer give 0.
     */
    private int maxCombinedScrollOffset(TradeViewState tradeViewState) {
        return Math.max(0, this.combinedOfferCount(tradeViewState) - OFFER_ROW_COUNT);
    }

    private boolean canScrollCombinedOffers(TradeViewState tradeViewState) {
        return this.combinedOfferCount(tradeViewState) > OFFER_ROW_COUNT;
    }

    /**
     * Uses the synced offers list when it has entries, otherwise the menu's current offers,
     * matching the fallback in syncDisplayedOffers.
     */
    private int combinedOfferCount(TradeViewState tradeViewState) {
        if (tradeViewState != null && !tradeViewState.offers().isEmpty()) {
            return tradeViewState.offers().size();
        }
        return this.menu.getOffers().size();
    }

    private int clampScrollOffset(int scrollOffset, int maxScroll) {
        return Math.max(0, Math.min(scrollOffset, maxScroll));
    }

    /**
     * Reads vanilla's private scroll offset; a failed access surfaces as an IllegalStateException
     * rather than a silent default.
     */
    private int currentScrollOffset() {
        try {
            return SCROLL_OFF_FIELD.getInt(this);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to read merchant scroll offset", exception);
        }
    }

    private void setScrollOffset(int scrollOffset) {
        try {
            SCROLL_OFF_FIELD.setInt(this, scrollOffset);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to update merchant scroll offset", exception);
        }
    }

    /**
     * The drag flag belongs to the vanilla screen and is shared with its own mouse handling; this
     * screen sets it in mouseClicked and reads it in mouseDragged.
     */
    private boolean isDraggingScroller() {
        try {
            return DRAGGING_FIELD.getBoolean(this);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to read merchant drag state", exception);
        }
    }

    private void setDraggingScroller(boolean dragging) {
        try {
            DRAGGING_FIELD.setBoolean(this, dragging);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to update merchant drag state", exception);
        }
    }

    /**
     * Returns vanilla's own trade button array, not a copy, so changes to visibility and active
     * state apply to the buttons vanilla draws.
     */
    private Button[] tradeOfferButtons() {
        try {
            return (Button[]) TRADE_BUTTONS_FIELD.get(this);
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException("Failed to access merchant trade buttons", exception);
        }
    }

    /**
     * Text starts 6 pixels below the inset top, shifted up by the scroll offset, and is clipped 2
     * pixels inside the inset. Title and line spacing must stay in step with
     * poiPanelContentHeight, or the scroll range will not fit the content.
     */
    private void renderPoiPanel(GuiGraphicsExtractor guiGraphics, PanelLayout layout, int y, int height, PoiDebugState poiDebugState, int scrollOffset) {
        guiGraphics.pose().pushMatrix();
        int textX = layout.panelX() + 12;
        int textWidth = layout.panelWidth() - 28;
        int clipLeft = layout.panelX() + 8;
        int clipTop = y + 2;
        int clipRight = layout.panelX() + layout.panelWidth() - 8;
        int clipBottom = y + height - 2;
        int currentY = y + 6 - scrollOffset;
        guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        guiGraphics.text(this.font, Component.literal("POI Debug"), textX, currentY, TEXT_ACCENT, false);
        currentY += 14;
        currentY = this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "Job Site", poiDebugState.hasValidJobSite() ? "Valid" : "Missing", TEXT_PRIMARY);
        currentY = this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "Profession Match", poiDebugState.workstationMatchesProfession() ? "Yes" : "No", TEXT_PRIMARY);
        currentY = this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "Owner", poiDebugState.workstationOwnerDescription(), TEXT_MUTED);
        currentY = this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "Bed", poiDebugState.linkedBedDescription(), TEXT_MUTED);
        currentY = this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "Restock", poiDebugState.restockFailureReason(), TEXT_MUTED);
        this.drawPoiDebugLine(guiGraphics, textX, currentY, textWidth, "State", poiDebugState.professionDebugText(), TEXT_MUTED);
        guiGraphics.disableScissor();
        guiGraphics.pose().popMatrix();
    }

    /**
     * Draws the same line list that infoPanelContentHeight measures, with the same width rule, so
     * the scroll range fits exactly what is drawn.
     */
    private void renderInfoPanel(GuiGraphicsExtractor guiGraphics, PanelLayout layout, int y, int height, VillagerInfoState villagerInfoState, int scrollOffset) {
        guiGraphics.pose().pushMatrix();
        int textX = layout.panelX() + 12;
        int textWidth = layout.panelWidth() - 28;
        int clipLeft = layout.panelX() + 8;
        int clipTop = y + 2;
        int clipRight = layout.panelX() + layout.panelWidth() - 8;
        int clipBottom = y + height - 2;
        int currentY = y + 6 - scrollOffset;
        guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        for (InfoPanelLine line : this.infoPanelLines(villagerInfoState)) {
            int lineX = textX + line.indentPixels();
            // Indented lines keep at least 24 pixels of wrap width on very narrow panels.
            int lineWidth = Math.max(24, textWidth - line.indentPixels());
            guiGraphics.textWithWordWrap(this.font, line.text(), lineX, currentY, lineWidth, line.color());
            currentY += this.font.wordWrapHeight(line.text(), lineWidth) + line.spacingAfter();
        }
        guiGraphics.disableScissor();
        guiGraphics.pose().popMatrix();
    }

    /**
     * Fills the main panel and then each inset panel present in the layout; with no synced state,
     * only the main panel is drawn.
     */
    private void renderOverlayBackgrounds(GuiGraphicsExtractor guiGraphics, PanelLayout layout, Optional<OverlayPanelsLayout> overlayPanelsLayout) {
        guiGraphics.pose().pushMatrix();
        this.drawPanelBackground(guiGraphics, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
        overlayPanelsLayout.ifPresent(panelsLayout -> {
            panelsLayout.infoPanelLayout().ifPresent(infoLayout -> this.drawInsetPanelBackground(guiGraphics, layout, infoLayout.y(), infoLayout.height()));
            panelsLayout.poiPanelLayout().ifPresent(poiLayout -> this.drawInsetPanelBackground(guiGraphics, layout, poiLayout.y(), poiLayout.height()));
        });
        guiGraphics.pose().popMatrix();
    }

    private void renderOverlayWidgets(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        this.renderOverlayWidget(guiGraphics, this.refreshButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.rollbackButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.conditionsButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.cycleButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.detrainButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.toggleInfoButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.togglePoiButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.pickupButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.inventoryButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.tradeBrowserButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.settingsButton, mouseX, mouseY, partialTick);
        this.renderOverlayWidget(guiGraphics, this.closeOverlayButton, mouseX, mouseY, partialTick);
        for (Button button : this.poiButtons.values()) {
            this.renderOverlayWidget(guiGraphics, button, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Hidden or not-yet-created buttons are skipped; each draw is wrapped in its own matrix push
     * and pop so transforms cannot leak between buttons.
     */
    private void renderOverlayWidget(GuiGraphicsExtractor guiGraphics, Button button, int mouseX, int mouseY, float partialTick) {
        if (button == null || !button.visible) {
            return;
        }

        guiGraphics.pose().pushMatrix();
        button.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.pose().popMatrix();
    }

    /**
     * The tooltip is suppressed and the timer cleared when the overlay is closed, when tooltips
     * are disabled in client config, or when no visible POI button is under the pointer.
     */
    private void renderPoiActionTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        if (!this.showOrdinanceOverlay || this.clientConfig().localUiBehavior().disablePoiActionTooltips()) {
            this.resetPoiTooltipHover();
            return;
        }

        PoiDebugState.PoiAction hoveredAction = this.hoveredPoiAction(mouseX, mouseY);
        if (hoveredAction == null) {
            this.resetPoiTooltipHover();
            return;
        }

        long now = System.nanoTime();
        // The first frame over a new action only starts the timer; the tooltip appears once the
        // same action has been hovered for POI_TOOLTIP_HOVER_DELAY_NANOS.
        if (hoveredAction != this.hoveredPoiTooltipAction) {
            this.hoveredPoiTooltipAction = hoveredAction;
            this.poiTooltipHoverStartedNanos = now;
            return;
        }

        if (now - this.poiTooltipHoverStartedNanos < POI_TOOLTIP_HOVER_DELAY_NANOS) {
            return;
        }

        guiGraphics.setComponentTooltipForNextFrame(
            this.font,
            List.of(this.actionTooltipTitle(hoveredAction), this.actionTooltipBody(hoveredAction)),
            mouseX,
            mouseY
        );
    }

    /**
     * Returns the first visible POI button under the pointer in enum order, or null when none is.
     */
    private PoiDebugState.PoiAction hoveredPoiAction(int mouseX, int mouseY) {
        for (Map.Entry<PoiDebugState.PoiAction, Button> entry : this.poiButtons.entrySet()) {
            Button button = entry.getValue();
            if (button != null && button.visible && button.isMouseOver(mouseX, mouseY)) {
                return entry.getKey();
            }
        }
        return null;
    }

    private void resetPoiTooltipHover() {
        this.hoveredPoiTooltipAction = null;
        this.poiTooltipHoverStartedNanos = 0L;
    }

    /**
     * Builds the info panel lines from the synced villager info; each section header and its lines
     * end with a 5-pixel gap, so sections are set apart.
     */
    private List<InfoPanelLine> infoPanelLines(VillagerInfoState villagerInfoState) {
        List<InfoPanelLine> lines = new ArrayList<>();
        lines.add(this.infoLine("Villager Info", TEXT_ACCENT, 5));

        lines.add(this.infoLine("Breeding", TEXT_ACCENT, 2));
        lines.add(this.infoLine("Ready: " + this.yesNo(villagerInfoState.willingToBreed()), TEXT_PRIMARY, 2));
        lines.add(this.infoLine("Cooldown: " + villagerInfoState.breedingCooldownSeconds() + "s remaining", TEXT_PRIMARY, 2));
        if (villagerInfoState.babyGrowthSeconds() > 0L) {
            lines.add(this.infoLine("Grow Up: " + villagerInfoState.babyGrowthSeconds() + "s remaining", TEXT_PRIMARY, 2));
        }
        // An empty list gets one "- None" line with the section gap; otherwise each entry gets a
        // 2-pixel gap and the last one is raised to 5.
        lines.add(this.infoLine("Missing Checks", TEXT_MUTED, 2));
        if (villagerInfoState.missingBreedingRequirements().isEmpty()) {
            lines.add(this.indentedInfoLine("- None", TEXT_MUTED, 5, 10));
        } else {
            for (String requirement : villagerInfoState.missingBreedingRequirements()) {
                lines.add(this.indentedInfoLine("- " + requirement, TEXT_MUTED, 2, 10));
            }
            this.bumpLastLineSpacing(lines, 5);
        }

        lines.add(this.infoLine("Work", TEXT_ACCENT, 2));
        lines.add(this.infoLine("Can Work Now: " + this.yesNo(villagerInfoState.canWorkAtWorkstation()), TEXT_PRIMARY, 2));
        lines.add(this.indentedInfoLine(villagerInfoState.workstationStatus(), TEXT_MUTED, 5, 10));

        lines.add(this.infoLine("Restock", TEXT_ACCENT, 2));
        lines.add(this.infoLine("Timer: " + villagerInfoState.restockTimerSeconds() + "s remaining", TEXT_PRIMARY, 2));
        lines.add(this.indentedInfoLine(villagerInfoState.restockStatus(), TEXT_MUTED, 5, 10));

        lines.add(this.infoLine("Player Reputation", TEXT_ACCENT, 2));
        lines.add(this.infoLine("Total Reputation: " + villagerInfoState.playerReputation(), TEXT_PRIMARY, 2));
        if (villagerInfoState.playerGossipLines().isEmpty()) {
            lines.add(this.indentedInfoLine("- No player-specific gossips.", TEXT_MUTED, 5, 10));
        } else {
            for (String gossipLine : villagerInfoState.playerGossipLines()) {
                lines.add(this.indentedInfoLine("- " + gossipLine, TEXT_MUTED, 2, 10));
            }
            this.bumpLastLineSpacing(lines, 5);
        }

        lines.add(this.infoLine("Iron Golems", TEXT_ACCENT, 2));
        if (villagerInfoState.ironGolemInfoLines().isEmpty()) {
            lines.add(this.indentedInfoLine("No synced iron golem data.", TEXT_MUTED, 5, 10));
        } else {
            for (String line : villagerInfoState.ironGolemInfoLines()) {
                lines.add(this.indentedInfoLine(line, TEXT_MUTED, 2, 10));
            }
            this.bumpLastLineSpacing(lines, 5);
        }

        lines.add(this.infoLine("Trade Pricing", TEXT_ACCENT, 2));
        if (villagerInfoState.pricingBreakdownLines().isEmpty()) {
            lines.add(this.indentedInfoLine("No synced pricing data.", TEXT_MUTED, 2, 10));
        } else {
            // Lines starting with "Offer " are unindented headers with a 6-pixel gap before every
            // header after the first; the remaining lines are stripped of leading spaces and
            // indented 12 pixels.
            boolean firstOffer = true;
            for (String pricingLine : villagerInfoState.pricingBreakdownLines()) {
                if (pricingLine.startsWith("Offer ")) {
                    if (!firstOffer) {
                        this.bumpLastLineSpacing(lines, 6);
                    }
                    lines.add(this.infoLine(pricingLine, TEXT_PRIMARY, 2));
                    firstOffer = false;
                    continue;
                }

                lines.add(this.indentedInfoLine(pricingLine.stripLeading(), TEXT_MUTED, 2, 12));
            }
            this.bumpLastLineSpacing(lines, 4);
        }

        // Returns an unmodifiable list, built anew on every call, so render and measurement never
        // share mutable state.
        return List.copyOf(lines);
    }

    /**
     * Records are immutable, so the last line is replaced with a copy that differs only in
     * spacing; an empty list is left alone.
     */
    private void bumpLastLineSpacing(List<InfoPanelLine> lines, int spacingAfter) {
        if (lines.isEmpty()) {
            return;
        }

        InfoPanelLine lastLine = lines.get(lines.size() - 1);
        lines.set(lines.size() - 1, new InfoPanelLine(lastLine.text(), lastLine.color(), spacingAfter, lastLine.indentPixels()));
    }

    private InfoPanelLine infoLine(String text, int color, int spacingAfter) {
        return new InfoPanelLine(Component.literal(text), color, spacingAfter, 0);
    }

    private InfoPanelLine indentedInfoLine(String text, int color, int spacingAfter, int indentPixels) {
        return new InfoPanelLine(Component.literal(text), color, spacingAfter, indentPixels);
    }

    /**
     * Sums the wrapped height plus spacing of each line, using the same minimum width of 24 as
     * renderInfoPanel.
     */
    private int infoPanelContentHeight(int textWidth, VillagerInfoState villagerInfoState) {
        int height = 0;
        for (InfoPanelLine line : this.infoPanelLines(villagerInfoState)) {
            int lineWidth = Math.max(24, textWidth - line.indentPixels());
            height += this.font.wordWrapHeight(line.text(), lineWidth) + line.spacingAfter();
        }
        return height;
    }

    /**
     * For example, content 300 pixels tall in a 120-pixel panel has 112 visible pixels, giving a
     * maximum offset of 188; content that fits gives 0.
     */
    private int maxInfoPanelScrollOffset(PanelLayout layout, int panelHeight, VillagerInfoState villagerInfoState) {
        int textWidth = layout.panelWidth() - 28;
        int visibleHeight = Math.max(1, panelHeight - 8);
        return Math.max(0, this.infoPanelContentHeight(textWidth, villagerInfoState) - visibleHeight);
    }

    private int clampInfoPanelScrollOffset(int value, PanelLayout layout, int panelHeight, VillagerInfoState villagerInfoState) {
        return Math.max(0, Math.min(this.maxInfoPanelScrollOffset(layout, panelHeight, villagerInfoState), value));
    }

    /**
     * Draws "label: value" word-wrapped and returns the y for the next line, 3 pixels below the
     * wrapped text.
     */
    private int drawPoiDebugLine(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, String value, int color) {
        Component line = Component.literal(label + ": " + value);
        guiGraphics.textWithWordWrap(this.font, line, x, y, width, color);
        return y + this.font.wordWrapHeight(line, width) + 3;
    }

    /**
     * Packs only the available actions into rows. On the 244-wide panel, three actions form one
     * row of three buttons 72 wide, and four form two rows of two buttons 110 wide. Buttons for
     * unavailable actions keep their old place and are hidden by the caller.
     */
    private void positionPoiButtons(PanelLayout layout, List<PoiDebugState.PoiAction> availableActions) {
        int poiButtonY = this.poiButtonTop(layout, availableActions.size());
        int columns = this.poiButtonColumns(availableActions.size());
        int buttonWidth = this.poiButtonWidth(layout, availableActions.size());
        int buttonX = layout.panelX() + 10;
        int poiIndex = 0;
        for (PoiDebugState.PoiAction action : availableActions) {
            Button button = this.poiButtons.get(action);
            if (button == null) {
                continue;
            }
            int column = poiIndex % columns;
            int row = poiIndex / columns;
            int x = buttonX + column * (buttonWidth + POI_BUTTON_COLUMN_SPACING);
            int y = poiButtonY + row * POI_BUTTON_ROW_SPACING;
            button.setPosition(x, y);
            button.setWidth(buttonWidth);
            poiIndex++;
        }
    }

    private void drawPanelBackground(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, PANEL_BACKGROUND);
        guiGraphics.outline(x, y, width, height, PANEL_BORDER);
    }

    private void drawInsetPanelBackground(GuiGraphicsExtractor guiGraphics, PanelLayout layout, int y, int height) {
        // Insets sit 6 pixels inside the panel on both sides, with a slightly more opaque fill
        // than the main panel.
        guiGraphics.fill(layout.panelX() + 6, y, layout.panelX() + layout.panelWidth() - 6, y + height, 0xB0151B20);
        guiGraphics.outline(layout.panelX() + 6, y, layout.panelWidth() - 12, height, PANEL_BORDER);
    }

    private void drawPanelTitle(GuiGraphicsExtractor guiGraphics, PanelLayout layout, Component title) {
        int titleX = layout.panelX() + 10;
        int titleWidth = this.overlayHeaderTextWidth(layout, titleX);
        guiGraphics.text(this.font, Component.literal(this.trimOverlayHeaderText(title.getString(), titleWidth)), titleX, layout.panelY() + 8, TEXT_PRIMARY, false);
    }

    /**
     * The header text may run up to 8 pixels short of the leftmost header button that exists, or
     * up to 10 pixels from the panel edge when none exists, and never gets less than 40 pixels.
     */
    private int overlayHeaderTextWidth(PanelLayout layout, int headerX) {
        int rightLimit;
        if (this.tradeBrowserButton != null) {
            rightLimit = this.tradeBrowserButton.getX() - 8;
        } else if (this.settingsButton != null) {
            rightLimit = this.settingsButton.getX() - 8;
        } else if (this.closeOverlayButton != null) {
            rightLimit = this.closeOverlayButton.getX() - 8;
        } else {
            rightLimit = layout.panelX() + layout.panelWidth() - 10;
        }
        return Math.max(40, rightLimit - headerX);
    }

    /**
     * Text that fits is returned unchanged; otherwise characters are kept while they fit in the
     * width left after "...", and the ellipsis is appended. A width too small for the ellipsis
     * leaves just "...".
     */
    private String trimOverlayHeaderText(String text, int maxWidth) {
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
     * Label on the left and value right-aligned, each 10 pixels in from the given edges.
     */
    private void drawLabelValue(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, String value) {
        guiGraphics.text(this.font, Component.literal(label), x + 10, y, TEXT_MUTED, false);
        guiGraphics.text(this.font, Component.literal(value), x + width - 10 - this.font.width(value), y, TEXT_PRIMARY, false);
    }

    private String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    /**
     * Sends view preferences first, then the current condition tree; this pair is what init, the
     * periodic tick, toggles and resumeAfterInventoryViewer use to refresh the server-side state.
     */
    private void requestCurrentState() {
        this.pushViewPreferences();
        this.packetSender.send(new C2SUpdateConditionTreePayload(this.villagerTarget, this.conditionEditorModel.toPayload()));
        this.requestedInitialSync = true;
    }

    /**
     * Panel flags are sent only as true while the overlay itself is open, so a hidden overlay
     * always reports both panels hidden.
     */
    private void pushViewPreferences() {
        this.packetSender.send(new C2SUpdateViewPreferencesPayload(
            this.villagerTarget,
            this.showOrdinanceOverlay,
            this.showOrdinanceOverlay && this.showVillagerInfoPanel,
            this.showOrdinanceOverlay && this.showPoiDebugPanel,
            false
        ));
    }

    /**
     * Reports everything hidden; sent on close and before opening any child screen.
     */
    private void pushHiddenViewPreferences() {
        this.packetSender.send(new C2SUpdateViewPreferencesPayload(this.villagerTarget, false, false, false, false));
    }

    private void requestManualReroll() {
        this.packetSender.send(new C2SRequestManualRerollPayload(this.villagerTarget));
    }

    private void requestPickupVillager() {
        this.packetSender.send(new C2SRequestPickupVillagerPayload(this.villagerTarget));
    }

    /**
     * Sends the current condition tree along with the clear flag taken from shift at click time.
     */
    private void requestNearestMatchRollback(boolean clearRequested) {
        this.packetSender.send(new C2SRequestNearestMatchRollbackPayload(
            this.villagerTarget,
            this.conditionEditorModel.toPayload(),
            clearRequested
        ));
    }

    /**
     * With no synced state, this only makes sure a state request has been sent. Otherwise it stops
     * a running cycle, or starts one with the current conditions, the fixed settings and shift as
     * the resume flag.
     */
    private void toggleCycle() {
        Optional<SyncedVillagerState> syncedState = this.syncedState();
        if (syncedState.isEmpty()) {
            if (!this.requestedInitialSync) {
                this.requestCurrentState();
            }
            return;
        }

        if (syncedState.get().cycleViewState().active()) {
            this.packetSender.send(new C2SStopAutoCyclePayload(this.villagerTarget));
        } else {
            this.packetSender.send(new C2SStartAutoCyclePayload(
                this.villagerTarget,
                this.conditionEditorModel.toPayload(),
                SERVER_MANAGED_CYCLE_SETTINGS,
                Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
            ));
        }
    }

    /**
     * The confirm callback reopens this screen before acting, so the detrain request is sent only
     * after a confirmed choice, with this screen back in place.
     */
    private void openDetrainConfirmation() {
        this.pushHiddenViewPreferences();
        this.suppressStopOnRemoved = true;
        this.minecraft.setScreen(new ConfirmScreen(
            confirmed -> {
                this.minecraft.setScreen(this);
                if (confirmed) {
                    this.requestDetrain();
                }
            },
            Component.translatable("screen.villager_ordinance.detrain_confirm_title"),
            Component.translatable("screen.villager_ordinance.detrain_confirm_message"),
            Component.translatable("screen.villager_ordinance.detrain_confirm_yes"),
            Component.translatable("screen.villager_ordinance.detrain_confirm_no")
        ));
    }

    private void requestDetrain() {
        this.packetSender.send(new C2SRequestDetrainPayload(this.villagerTarget));
    }

    private void requestPoiAction(PoiDebugState.PoiAction action) {
        this.packetSender.send(new C2SRequestPoiActionPayload(this.villagerTarget, action));
    }

    /**
     * Looked up from the shared sync cache by villager UUID on every call, so callers always see
     * the latest state received.
     */
    private Optional<SyncedVillagerState> syncedState() {
        return VillagerOrdinanceClientSyncState.stateFor(this.villagerTarget.villagerUuid());
    }

    /**
     * Without synced state, this builds an empty trade view with no offers, which makes the
     * offer-sync code keep the vanilla list.
     */
    private TradeViewState currentTradeViewState() {
        return this.syncedState()
            .map(SyncedVillagerState::tradeViewState)
            .orElseGet(() -> new TradeViewState(this.villagerTarget, List.of(), this.menu.getOffers().size(), false, false));
    }

    private TradeViewState displayedTradeViewState() {
        return this.currentTradeViewState();
    }

    /**
     * The editor works on copies of the model and profiles, and passes its result back through
     * applyConditionEditorModel.
     */
    private void openConditionEditor() {
        this.pushHiddenViewPreferences();
        this.suppressStopOnRemoved = true;
        this.minecraft.setScreen(new ConditionEditorScreen(
            this,
            this.conditionEditorModel.copy(),
            this.conditionProfiles.copy(),
            this.displayedTradeViewState(),
            this.defaultCloneProfileName(),
            this::applyConditionEditorModel
        ));
    }

    /**
     * Same hand-off as the other child screens: hide view preferences and keep a running cycle
     * alive across the switch.
     */
    private void openConfigScreen() {
        this.pushHiddenViewPreferences();
        this.suppressStopOnRemoved = true;
        this.minecraft.setScreen(new VillagerOrdinanceConfigScreen(this));
    }

    private void openTradeBrowser() {
        this.pushHiddenViewPreferences();
        this.suppressStopOnRemoved = true;
        this.minecraft.setScreen(new VillageTradeBrowserScreen(this.packetSender, this));
    }

    private void openInventoryViewer() {
        this.pushHiddenViewPreferences();
        this.suppressStopOnRemoved = true;
        this.minecraft.setScreen(new VillagerInventoryViewerScreen(
            this,
            this.villagerTarget,
            this.packetSender,
            this.conditionEditorModel.toPayload()
        ));
    }

    /**
     * Resends view preferences and the condition tree for this screen's villager.
     */
    void resumeAfterInventoryViewer() {
        this.requestCurrentState();
    }

    /**
     * Stores copies of the editor's model and profiles and persists the profiles; the copies keep
     * later edits in the editor from reaching this screen's state.
     */
    private void applyConditionEditorModel(ConditionEditorModel conditionEditorModel, ConditionProfileCollection conditionProfiles) {
        this.conditionEditorModel = conditionEditorModel.copy();
        this.conditionProfiles = conditionProfiles.copy();
        ConditionEditorPersistence.saveProfiles(this.conditionProfiles);
    }

    /**
     * The trimmed screen title, or "Villager" when the title is null or blank.
     */
    private String defaultCloneProfileName() {
        String titleText = this.title == null ? "" : this.title.getString().trim();
        return titleText.isBlank() ? "Villager" : titleText;
    }

    private void rememberPanelVisibility() {
        ConditionEditorPersistence.savePanelVisibility(this.showVillagerInfoPanel, this.showPoiDebugPanel);
    }

    /**
     * Stop while a cycle runs; otherwise resume with shift held, start without.
     */
    private Component cycleButtonLabel(SyncedVillagerState state) {
        return state.cycleViewState().active()
            ? Component.translatable("screen.villager_ordinance.stop_cycle")
            : Component.translatable(
            Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
                ? "screen.villager_ordinance.resume_cycle"
                : "screen.villager_ordinance.start_cycle"
        );
    }

    private Component toggleInfoLabel() {
        return this.showVillagerInfoPanel
            ? Component.translatable("screen.villager_ordinance.hide_info")
            : Component.translatable("screen.villager_ordinance.show_info");
    }

    private Component togglePoiLabel() {
        return this.showPoiDebugPanel
            ? Component.translatable("screen.villager_ordinance.hide_poi")
            : Component.translatable("screen.villager_ordinance.show_poi");
    }

    /**
     * Exhaustive switch over the four actions; a new enum constant will not compile until a case
     * is added here and in the two tooltip switches.
     */
    private Component actionLabel(PoiDebugState.PoiAction action) {
        return switch (action) {
            case FORCE_UNLINK_WORKSTATION -> Component.literal("Unlink WS");
            case FORCE_RESCAN -> Component.literal("Rescan");
            case REEVALUATE_POI -> Component.literal("Recheck");
            case FORCE_UNLINK_BED -> Component.literal("Unlink Bed");
        };
    }

    private Component actionTooltipTitle(PoiDebugState.PoiAction action) {
        return switch (action) {
            case FORCE_UNLINK_WORKSTATION -> Component.literal("Unlink Workstation");
            case FORCE_RESCAN -> Component.literal("Rescan Nearby POIs");
            case REEVALUATE_POI -> Component.literal("Recheck Linked POIs");
            case FORCE_UNLINK_BED -> Component.literal("Unlink Bed");
        };
    }

    private Component actionTooltipBody(PoiDebugState.PoiAction action) {
        return switch (action) {
            case FORCE_UNLINK_WORKSTATION -> Component.literal("Clears the villager's current job-site link so it can search again.");
            case FORCE_RESCAN -> Component.literal("Revalidates nearby workstation data around the villager and current job site.");
            case REEVALUATE_POI -> Component.literal("Rechecks remembered POIs like the current job site and linked bed.");
            case FORCE_UNLINK_BED -> Component.literal("Clears the villager's current bed link without changing its profession.");
        };
    }

    /**
     * Shows the count with 100 / count as a percentage to three decimals, for example 8 rerolls
     * gives "8 (12.500%)"; zero or negative counts give "0 (n/a)".
     */
    private String formatRerollOdds(int rerollsUsed) {
        if (rerollsUsed <= 0) {
            return "0 (n/a)";
        }

        double probabilityPercent = 100.0D / rerollsUsed;
        return rerollsUsed + " (" + String.format(Locale.ROOT, "%.3f%%", probabilityPercent) + ")";
    }

    /**
     * Score, field and condition rows appear only when at least one of the three totals is
     * positive.
     */
    private boolean hasNearestMatchDetails(CycleViewState cycleViewState) {
        CycleViewState.NearestMatchProgress nearestMatch = cycleViewState.nearestMatch();
        return nearestMatch.totalScore() > 0.0D || nearestMatch.totalFields() > 0 || nearestMatch.totalConditions() > 0;
    }

    private boolean showsDynamicRerollsPerTick(CycleViewState cycleViewState) {
        return cycleViewState.dynamicRerollsPerTick();
    }

    /**
     * True when either detail panel is shown; this both hides the cycle summary and starts the
     * panels at the body top.
     */
    private boolean prioritizeDetailPanels() {
        return this.showVillagerInfoPanel || this.showPoiDebugPanel;
    }

    /**
     * A count of 0 or less shows just "Dynamic"; otherwise the last value follows, for example
     * "Dynamic (4 last)".
     */
    private String formatRerollsPerTick(CycleViewState cycleViewState) {
        if (cycleViewState.rerollsPerTick() <= 0) {
            return "Dynamic";
        }

        return "Dynamic (" + cycleViewState.rerollsPerTick() + " last)";
    }

    /**
     * For example, 3 of 4 gives "3/4 (75.000%)"; a total of 0 or less shows "(n/a)" and avoids
     * dividing.
     */
    private String formatScoreProgress(double matched, double total) {
        if (total <= 0.0D) {
            return this.formatScore(matched) + "/" + this.formatScore(total) + " (n/a)";
        }

        double percent = (matched / total) * 100.0D;
        return this.formatScore(matched) + "/" + this.formatScore(total) + " (" + String.format(Locale.ROOT, "%.3f%%", percent) + ")";
    }

    private String formatCountProgress(int matched, int total) {
        return matched + "/" + total;
    }

    /**
     * Whole values print without decimals, for example 2.0 as "2". Other values use three decimals
     * with trailing zeros and any bare point removed, so 2.5 prints as "2.5".
     */
    private String formatScore(double score) {
        if (Math.abs(score - Math.rint(score)) < 1.0E-9D) {
            return Long.toString(Math.round(score));
        }

        String formatted = String.format(Locale.ROOT, "%.3f", score);
        int trimIndex = formatted.length();
        while (trimIndex > 0 && formatted.charAt(trimIndex - 1) == '0') {
            trimIndex--;
        }
        if (trimIndex > 0 && formatted.charAt(trimIndex - 1) == '.') {
            trimIndex--;
        }
        return formatted.substring(0, trimIndex);
    }

    private Component rollbackButtonLabel() {
        return Minecraft12111ClientCompat.hasShiftDown(this.minecraft)
            ? Component.translatable("screen.villager_ordinance.clear_rollback")
            : Component.translatable("screen.villager_ordinance.rollback");
    }

    /**
     * Shows the XP still needed for the next level, plus the selected trade's XP reward if
     * positive, at 0.75 scale centred over the progress bar. Only levels 1 to 4 that can level up
     * qualify. For example, a label 80 pixels wide scales to 60 and starts (102 - 60) / 2 = 21
     * pixels into the bar.
     */
    private void renderXpNeededForNextLevel(GuiGraphicsExtractor guiGraphics) {
        if (!this.clientConfig().localUiBehavior().showXpNeededForNextLevel()) {
            return;
        }
        if (!this.menu.showProgressBar()) {
            return;
        }

        int villagerLevel = this.menu.getTraderLevel();
        if (villagerLevel <= 0 || villagerLevel >= 5 || !VillagerData.canLevelUp(villagerLevel)) {
            return;
        }

        int xpNeeded = Math.max(0, VillagerData.getMaxXpPerLevel(villagerLevel) - this.menu.getTraderXp());
        int selectedTradeRewardXp = Math.max(0, this.menu.getFutureTraderXp());
        String label = selectedTradeRewardXp > 0
            ? "Next: " + xpNeeded + " XP (+" + selectedTradeRewardXp + ")"
            : "Next: " + xpNeeded + " XP";

        float scale = 0.75F;
        int scaledLabelWidth = Math.round(this.font.width(label) * scale);
        int textX = this.leftPos + PROGRESS_BAR_X + Math.max(0, (PROGRESS_BAR_WIDTH - scaledLabelWidth) / 2);
        int textY = this.topPos + PROGRESS_BAR_Y + 8;
        guiGraphics.pose().pushMatrix();
        guiGraphics.pose().translate(textX, textY);
        guiGraphics.pose().scale(scale, scale);
        guiGraphics.text(this.font, Component.literal(label), 0, 0, 0xFF404040, false);
        guiGraphics.pose().popMatrix();
    }

    /**
     * Computes the side panel rectangle from the configured placement. LEFT and RIGHT use the full
     * height minus 20 at y 10. COMPACT_OVERLAY is 220 wide and at least 240 tall, kept on screen,
     * overlapping the merchant GUI's right side near its top.
     */
    private PanelLayout layout() {
        ClientConfigModel clientConfig = this.clientConfig();
        PanelPlacement placement = clientConfig.panelPlacement();
        int panelWidth = placement == PanelPlacement.COMPACT_OVERLAY ? 220 : PANEL_WIDTH;
        int panelHeight = placement == PanelPlacement.COMPACT_OVERLAY
            ? Math.min(this.height - 20, Math.max(240, this.imageHeight + 24))
            : this.height - 20;
        int panelY = placement == PanelPlacement.COMPACT_OVERLAY
            ? Math.max(10, Math.min(this.topPos - 4, this.height - panelHeight - 10))
            : 10;
        int panelX = switch (placement) {
            case LEFT -> this.anchoredPanelX(this.leftPos - panelWidth - 8, this.leftPos + this.imageWidth + 8, panelWidth);
            case RIGHT -> this.anchoredPanelX(this.leftPos + this.imageWidth + 8, this.leftPos - panelWidth - 8, panelWidth);
            case COMPACT_OVERLAY -> Math.max(8, Math.min(this.leftPos + this.imageWidth - panelWidth - 6, this.width - panelWidth - 8));
        };
        return new PanelLayout(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Uses the preferred side if the panel fits within 8-pixel screen margins, else the other
     * side, else clamps the preferred x into the margins. For example, leftPos 100 makes the LEFT
     * x -152, so the right side is tried next.
     */
    private int anchoredPanelX(int primaryX, int fallbackX, int panelWidth) {
        if (primaryX >= 8 && primaryX + panelWidth <= this.width - 8) {
            return primaryX;
        }
        if (fallbackX >= 8 && fallbackX + panelWidth <= this.width - 8) {
            return fallbackX;
        }
        return Math.max(8, Math.min(primaryX, this.width - panelWidth - 8));
    }

    /**
     * Buttons fill rows upward from 8 pixels above the panel bottom; for example four actions make
     * two rows, starting 56 pixels above the bottom.
     */
    private int poiButtonTop(PanelLayout layout, int visibleActionCount) {
        return layout.panelY() + layout.panelHeight() - this.poiActionRowCount(visibleActionCount) * POI_BUTTON_ROW_SPACING - 8;
    }

    /**
     * Adds 6 pixels for the top offset of the text inside the inset.
     */
    private int poiPanelHeight(int textWidth, PoiDebugState poiDebugState) {
        return this.poiPanelContentHeight(textWidth, poiDebugState) + 6;
    }

    private int lineHeight(Component line, int textWidth) {
        return this.font.wordWrapHeight(line, textWidth) + 3;
    }

    /**
     * A 14-pixel title plus each line's wrapped height and 3 pixels, the same spacing
     * renderPoiPanel applies through drawPoiDebugLine.
     */
    private int poiPanelContentHeight(int textWidth, PoiDebugState poiDebugState) {
        int height = 14;
        height += this.lineHeight(Component.literal("Job Site: " + (poiDebugState.hasValidJobSite() ? "Valid" : "Missing")), textWidth);
        height += this.lineHeight(Component.literal("Profession Match: " + (poiDebugState.workstationMatchesProfession() ? "Yes" : "No")), textWidth);
        height += this.lineHeight(Component.literal("Owner: " + poiDebugState.workstationOwnerDescription()), textWidth);
        height += this.lineHeight(Component.literal("Bed: " + poiDebugState.linkedBedDescription()), textWidth);
        height += this.lineHeight(Component.literal("Restock: " + poiDebugState.restockFailureReason()), textWidth);
        height += this.lineHeight(Component.literal("State: " + poiDebugState.professionDebugText()), textWidth);
        return height;
    }

    private int maxPoiDebugScrollOffset(PanelLayout layout, int panelHeight, PoiDebugState poiDebugState) {
        int textWidth = layout.panelWidth() - 28;
        int visibleHeight = Math.max(1, panelHeight - 8);
        return Math.max(0, this.poiPanelContentHeight(textWidth, poiDebugState) - visibleHeight);
    }

    private int clampPoiDebugScrollOffset(int value, PanelLayout layout, int panelHeight, PoiDebugState poiDebugState) {
        return Math.max(0, Math.min(this.maxPoiDebugScrollOffset(layout, panelHeight, poiDebugState), value));
    }

    /**
     * Mirrors renderCycleSummary: three base rows, plus one for dynamic rerolls and three for
     * nearest-match details, 14 apart with 18 after the last, and the wrapped stop message if any.
     * With only the base rows the bottom is y + 46.
     */
    private int cycleSummaryBottom(PanelLayout layout, int y, CycleViewState cycleViewState) {
        int lineCount = 3;
        if (this.showsDynamicRerollsPerTick(cycleViewState)) {
            lineCount += 1;
        }
        if (this.hasNearestMatchDetails(cycleViewState)) {
            lineCount += 3;
        }
        int bottom = y + 14 * (lineCount - 1) + 18;
        if (cycleViewState.lastStop() == null) {
            return bottom;
        }

        Component stopMessage = Component.literal(cycleViewState.lastStop().uiMessage());
        return bottom + this.font.wordWrapHeight(stopMessage, layout.panelWidth() - 20);
    }

    /**
     * Splits the space between the body top, or the bottom of the cycle summary plus 12, and the
     * POI buttons or panel bottom. With both panels shown and 200 pixels available, POI gets
     * min(max(content, 72), max(72, 66)) = 72, info gets 200 - 72 - 8 = 120, and POI starts 8
     * below info.
     */
    private OverlayPanelsLayout overlayPanelsLayout(PanelLayout layout, int bodyY, SyncedVillagerState state) {
        int contentTop = this.prioritizeDetailPanels()
            ? bodyY
            : this.cycleSummaryBottom(layout, bodyY, state.cycleViewState()) + 12;
        int contentBottom = this.showPoiDebugPanel
            ? this.poiButtonTop(layout, state.poiDebugState().availableActions().size()) - 4
            : layout.panelY() + layout.panelHeight() - 8;
        // When no vertical space remains, for example on a very short window, no inset panels are
        // produced.
        if (contentBottom <= contentTop) {
            return new OverlayPanelsLayout(Optional.empty(), Optional.empty());
        }

        int availableHeight = contentBottom - contentTop;
        int minimumInsetHeight = 48;
        int insetGap = 8;
        Optional<InfoPanelLayout> infoPanelLayout = Optional.empty();
        Optional<PoiPanelLayout> poiPanelLayout = Optional.empty();

        if (this.showVillagerInfoPanel && this.showPoiDebugPanel) {
            int poiPreferredHeight = Math.min(
                Math.max(this.poiPanelHeight(layout.panelWidth() - 28, state.poiDebugState()), 72),
                Math.max(72, availableHeight / 3)
            );
            int maxPoiHeight = Math.max(minimumInsetHeight, availableHeight - minimumInsetHeight - insetGap);
            int poiHeight = Math.min(poiPreferredHeight, maxPoiHeight);
            // Below 104 pixels, the split becomes nearly even: with 90 available, each panel gets
            // 41, and neither drops under 36.
            if (availableHeight < minimumInsetHeight * 2 + insetGap) {
                poiHeight = Math.max(36, (availableHeight - insetGap) / 2);
            }
            int infoHeight = Math.max(36, availableHeight - poiHeight - insetGap);
            int infoY = contentTop;
            int poiY = infoY + infoHeight + insetGap;
            infoPanelLayout = Optional.of(new InfoPanelLayout(infoY, infoHeight));
            poiPanelLayout = Optional.of(new PoiPanelLayout(poiY, Math.max(36, contentBottom - poiY)));
        } else if (this.showVillagerInfoPanel) {
            infoPanelLayout = Optional.of(new InfoPanelLayout(contentTop, availableHeight));
        } else if (this.showPoiDebugPanel) {
            poiPanelLayout = Optional.of(new PoiPanelLayout(contentTop, availableHeight));
        }

        return new OverlayPanelsLayout(infoPanelLayout, poiPanelLayout);
    }

    /**
     * Hit tests include their edges and use the same 6-pixel inset as the drawn panel background.
     */
    private boolean isMouseInInfoPanel(double mouseX, double mouseY, PanelLayout layout, InfoPanelLayout infoPanelLayout) {
        return mouseX >= layout.panelX() + 6
            && mouseX <= layout.panelX() + layout.panelWidth() - 6
            && mouseY >= infoPanelLayout.y()
            && mouseY <= infoPanelLayout.y() + infoPanelLayout.height();
    }

    private boolean isMouseInPoiPanel(double mouseX, double mouseY, PanelLayout layout, PoiPanelLayout poiPanelLayout) {
        return mouseX >= layout.panelX() + 6
            && mouseX <= layout.panelX() + layout.panelWidth() - 6
            && mouseY >= poiPanelLayout.y()
            && mouseY <= poiPanelLayout.y() + poiPanelLayout.height();
    }

    private boolean isMouseInOverlayPanel(double mouseX, double mouseY, PanelLayout layout) {
        return mouseX >= layout.panelX()
            && mouseX <= layout.panelX() + layout.panelWidth()
            && mouseY >= layout.panelY()
            && mouseY <= layout.panelY() + layout.panelHeight();
    }

    /**
     * Ceiling of actions over columns; zero actions need no rows, so the POI area then collapses.
     */
    private int poiActionRowCount(int visibleActionCount) {
        if (visibleActionCount <= 0) {
            return 0;
        }
        int columns = this.poiButtonColumns(visibleActionCount);
        return (visibleActionCount + columns - 1) / columns;
    }

    /**
     * One to three actions sit in a single row; four or more use two columns. Zero returns 1 so
     * callers can divide safely.
     */
    private int poiButtonColumns(int visibleActionCount) {
        if (visibleActionCount <= 0) {
            return 1;
        }
        if (visibleActionCount <= 3) {
            return visibleActionCount;
        }
        return 2;
    }

    /**
     * Splits the inner width, panel minus 20, across the columns less the 4-pixel gaps, with a
     * minimum of 52.
     */
    private int poiButtonWidth(PanelLayout layout, int visibleActionCount) {
        int columns = this.poiButtonColumns(visibleActionCount);
        int innerWidth = layout.panelWidth() - 20;
        int totalSpacing = (columns - 1) * POI_BUTTON_COLUMN_SPACING;
        return Math.max(52, (innerWidth - totalSpacing) / columns);
    }

    private ClientConfigModel clientConfig() {
        return VillagerOrdinanceConfigState.client();
    }

    /**
     * Resolves a declared field on MerchantScreen itself, so the names must match that class's
     * private fields.
     */
    private static Field findField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(MerchantScreen.class, name);
    }

    /**
     * Panel rectangle in screen pixels, recomputed on each use, so resizes and config changes take
     * effect at once.
     */
    private record PanelLayout(int panelX, int panelY, int panelWidth, int panelHeight) {
    }

    /**
     * One info panel line: its text, ARGB colour, pixels of gap after it, and left indent.
     */
    private record InfoPanelLine(Component text, int color, int spacingAfter, int indentPixels) {
    }

    private record InfoPanelLayout(int y, int height) {
    }

    private record PoiPanelLayout(int y, int height) {
    }

    /**
     * Either inset may be absent, when its panel is hidden or there is no room.
     */
    private record OverlayPanelsLayout(Optional<InfoPanelLayout> infoPanelLayout, Optional<PoiPanelLayout> poiPanelLayout) {
    }

    /**
     * Result of decideTradeRender: whether to replace the menu offers, and the freshness latch
     * value to store back.
     */
    record TradeRenderDecision(boolean useSyncedVisibleOffers, boolean receivedFreshTradeViewState) {
    }

    /**
     * Public so the key binding path and the VO and X buttons share one code path. Each toggle
     * resets scroll offsets and the tooltip timer, resyncs offers and buttons, and resends view
     * preferences.
     */
    public void toggleOrdinanceOverlay() {
        this.showOrdinanceOverlay = !this.showOrdinanceOverlay;
        this.resetPoiTooltipHover();
        this.villagerInfoScrollOffset = 0;
        this.poiDebugScrollOffset = 0;
        this.syncTradeListUi(this.displayedTradeViewState());
        this.updateButtonState();
        this.requestCurrentState();
    }

    /**
     * Opens only when closed, so repeated clicks cannot toggle the overlay back off.
     */
    private void openOrdinanceOverlay() {
        if (!this.showOrdinanceOverlay) {
            this.toggleOrdinanceOverlay();
        }
    }

    /**
     * Closes only when open, mirroring openOrdinanceOverlay.
     */
    private void closeOrdinanceOverlay() {
        if (this.showOrdinanceOverlay) {
            this.toggleOrdinanceOverlay();
        }
    }
}
