/*
 * Shows a non-pausing inspector for one villager: a toggleable info panel, a toggleable POI debug
 * panel with action buttons, and an inventory grid whose slots can be clicked to take stacks. All
 * displayed data is read each frame from VillagerOrdinanceClientSyncState by villager UUID,
 * falling back to an empty state until something has been synced. Every 20 ticks,
 * requestCurrentState resends the view preferences and the condition tree captured at
 * construction, and user actions go out as C2S payloads through the ClientPacketSender. Layout is
 * recomputed from the screen size on every call, so rendering, hit-testing, scrolling and POI
 * button placement always agree on the current geometry.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.ClientItemStackSnapshots;
import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState.PoiAction;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.sync.SyncedVillagerState;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class VillagerOrdinanceInspectorScreen extends Screen implements VillagerOrdinanceJeiExclusionProvider {

    /**
     * Colors are packed ARGB ints, as taken by the fill, outline and text calls below.
     */
    private static final int PANEL_BACKGROUND = 0xD0101519;
    private static final int PANEL_BORDER = 0xFF557385;
    private static final int TEXT_PRIMARY = 0xFFEAF4F6;
    private static final int TEXT_MUTED = 0xFF9EB1BC;
    private static final int TEXT_ACCENT = 0xFFF7C65D;
    /**
     * Slot grid geometry shared by rendering and hit-testing: a row of 4 slots is 4*18 + 3*4 = 84
     * pixels wide.
     */
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_SPACING = 4;
    private static final int SLOTS_PER_ROW = 4;
    /**
     * POI buttons are 20 pixels tall on a 24-pixel row pitch, which leaves a 4-pixel gap between
     * rows.
     */
    private static final int POI_BUTTON_HEIGHT = 20;
    private static final int POI_BUTTON_COLUMN_SPACING = 4;
    private static final int POI_BUTTON_ROW_SPACING = 24;
    /**
     * Ticks between state refresh requests; at the client's 20 ticks per second this is about one
     * request per second.
     */
    private static final int STATE_SYNC_INTERVAL_TICKS = 20;
    private static final int BUTTON_ROW_Y_OFFSET = 10;
    /**
     * Vertical offsets from the panel top: the button row sits at +10, the title at +36, and all
     * sub-panels start at +54 and stop 12 pixels above the panel bottom.
     */
    private static final int TITLE_Y_OFFSET = 36;
    private static final int CONTENT_TOP_OFFSET = 54;
    private static final int CONTENT_BOTTOM_MARGIN = 12;

    /**
     * Identifies the inspected villager; its UUID is the key for sync-state lookups and for
     * inspects.
     */
    private final VillagerTarget villagerTarget;
    private final ClientPacketSender packetSender;
    /**
     * Built once from the active profile when the screen opens and resent unchanged with every
     * state request.
     */
    private final ConditionTreePayload conditionPayload;
    /**
     * One button per PoiAction, created hidden in init and then shown, sized and placed on each
     * tick by updateButtonState.
     */
    private final EnumMap<PoiAction, Button> poiButtons = new EnumMap<>(PoiAction.class);

    /**
     * Widget references stay null until init runs, which is why updateButtonState null-checks
     * them.
     */
    private Button doneButton;
    private Button toggleInfoButton;
    private Button togglePoiButton;
    private Button pickupButton;
    private Button settingsButton;
    private boolean showVillagerInfoPanel;
    private boolean showPoiDebugPanel;
    /**
     * Counts ticks since the last state request; reset to 0 whenever it reaches
     * STATE_SYNC_INTERVAL_TICKS.
     */
    private int stateSyncTicker;
    /**
     * Scroll offsets in pixels, subtracted from each panel's text start Y; they are kept within
     * range by the clamp methods and reset to 0 when the matching panel is toggled.
     */
    private int villagerInfoScrollOffset;
    private int poiDebugScrollOffset;

    /**
     * Rejects null arguments up front. The info panel always starts visible. The POI panel's
     * visibility is read from ConditionEditorPersistence, with the client config's
     * showPoiDebugPanelByDefault value supplied as the default.
     */
    public VillagerOrdinanceInspectorScreen(VillagerTarget villagerTarget, ClientPacketSender packetSender) {
        super(Component.translatable("screen.villager_ordinance.inspector"));
        this.villagerTarget = Objects.requireNonNull(villagerTarget, "villagerTarget");
        this.packetSender = Objects.requireNonNull(packetSender, "packetSender");
        this.conditionPayload = ConditionEditorPersistence.currentProfiles().activeProfile().model().toPayload();
        this.showVillagerInfoPanel = true;
        this.showPoiDebugPanel = ConditionEditorPersistence.currentPoiDebugPanelVisible(clientConfig().localUiBehavior().showPoiDebugPanelByDefault());
    }

    /**
     * Matches by villager UUID only, so this returns true for any target carrying the same UUID,
     * whatever its other fields hold; a null target throws.
     */
    public boolean inspects(VillagerTarget target) {
        return villagerTarget.villagerUuid().equals(Objects.requireNonNull(target, "target").villagerUuid());
    }

    /**
     * Lays out the five top buttons as one centered row. With these widths the row is
     * 60+78+80+44+30 plus 4 gaps of 4 pixels, which is 308. In a 400-wide panel it therefore
     * starts at (400-308)/2 = 46 pixels in. The max with 10 keeps a left margin when the panel is
     * narrower than the row. The POI buttons are registered hidden at a placeholder position, and
     * the first state request is sent here.
     */
    @Override
    protected void init() {
        PanelLayout layout = layout();
        int topButtonY = layout.panelY() + BUTTON_ROW_Y_OFFSET;
        int doneButtonWidth = 60;
        int infoButtonWidth = 78;
        int poiButtonWidth = 80;
        int pickupButtonWidth = 44;
        int settingsButtonWidth = 30;
        int topButtonGap = 4;
        int totalButtonWidth = doneButtonWidth + infoButtonWidth + poiButtonWidth + pickupButtonWidth + settingsButtonWidth + (topButtonGap * 4);
        int buttonRowX = layout.panelX() + Math.max(10, (layout.panelWidth() - totalButtonWidth) / 2);
        int doneButtonX = buttonRowX;
        int infoButtonX = doneButtonX + doneButtonWidth + topButtonGap;
        int poiButtonX = infoButtonX + infoButtonWidth + topButtonGap;
        int pickupButtonX = poiButtonX + poiButtonWidth + topButtonGap;
        int settingsButtonX = pickupButtonX + pickupButtonWidth + topButtonGap;

        this.doneButton = addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.done"), button -> onClose())
                .bounds(doneButtonX, topButtonY, doneButtonWidth, 20)
                .build());
        // Toggling the info panel resets its scroll, relabels the button, tells the server the new
        // view preferences, and refreshes button state, because the POI panel's position depends
        // on whether the info panel is shown.
        this.toggleInfoButton = addRenderableWidget(Button.builder(toggleInfoLabel(), button -> {
                    this.showVillagerInfoPanel = !this.showVillagerInfoPanel;
                    this.villagerInfoScrollOffset = 0;
                    button.setMessage(toggleInfoLabel());
                    pushViewPreferences(true);
                    updateButtonState();
                })
                .bounds(infoButtonX, topButtonY, infoButtonWidth, 20)
                .build());
        // Besides the steps of the info toggle, this saves the new POI visibility right away, so
        // it persists even if the screen is not closed normally.
        this.togglePoiButton = addRenderableWidget(Button.builder(togglePoiLabel(), button -> {
                    this.showPoiDebugPanel = !this.showPoiDebugPanel;
                    this.poiDebugScrollOffset = 0;
                    ConditionEditorPersistence.savePoiDebugPanelVisibility(this.showPoiDebugPanel);
                    button.setMessage(togglePoiLabel());
                    pushViewPreferences(true);
                    updateButtonState();
                })
                .bounds(poiButtonX, topButtonY, poiButtonWidth, 20)
                .build());
        this.pickupButton = addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.pickup_short"), button -> requestPickupVillager())
                .bounds(pickupButtonX, topButtonY, pickupButtonWidth, 20)
                .build());
        this.settingsButton = addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.settings_short"), button -> openConfigScreen())
                .bounds(settingsButtonX, topButtonY, settingsButtonWidth, 20)
                .build());
        // Every action gets a button now, and positionPoiButtons decides later which ones show.
        // Each lambda captures its own action, so a click sends exactly that action.
        for (PoiAction action : PoiAction.values()) {
            Button button = Button.builder(actionLabel(action), ignored -> requestPoiAction(action))
                    .bounds(layout.panelX(), layout.panelY(), 60, POI_BUTTON_HEIGHT)
                    .build();
            button.visible = false;
            poiButtons.put(action, addRenderableWidget(button));
        }

        // Sends one sync request immediately instead of waiting for the first 20-tick interval.
        requestCurrentState();
        updateButtonState();
    }

    /**
     * Runs every client tick. Button labels, pickup availability and POI button layout are
     * refreshed from the latest synced state each time, and a new state request goes out every
     * STATE_SYNC_INTERVAL_TICKS ticks.
     */
    @Override
    public void tick() {
        super.tick();
        updateButtonState();
        stateSyncTicker++;
        if (stateSyncTicker >= STATE_SYNC_INTERVAL_TICKS) {
            stateSyncTicker = 0;
            requestCurrentState();
        }
    }

    /**
     * On close, tells the server that inspection has stopped (all flags false) and saves the POI
     * panel visibility before the base class tears down.
     */
    @Override
    public void removed() {
        pushViewPreferences(false);
        ConditionEditorPersistence.savePoiDebugPanelVisibility(showPoiDebugPanel);
        super.removed();
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Lets the inventory key close the screen, like a container screen. Other keys fall through to
     * the default handling.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (minecraft != null && minecraft.options.keyInventory.matches(event)) {
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Widgets get the click first. After that, only a left click (button 0) on a non-empty slot
     * does anything, and only while the synced state allows the empty-inventory action. The
     * request names the slot by its index in the synced list; the local inventory is not changed
     * here.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        if (event.button() != 0) {
            return false;
        }

        InventoryPanelLayout inventoryLayout = inventoryPanelLayout(layout());
        VillagerInfoState infoState = currentVillagerInfoState();
        if (!infoState.emptyInventoryActionEnabled()) {
            return false;
        }

        int slotIndex = slotIndexAt(event.x(), event.y(), inventoryLayout, infoState.inventorySlots().size());
        if (slotIndex < 0) {
            return false;
        }

        ItemStackSnapshot snapshot = infoState.inventorySlots().get(slotIndex);
        if (snapshot.empty()) {
            return false;
        }

        packetSender.send(new C2SRequestTakeVillagerInventoryStackPayload(villagerTarget, slotIndex));
        return true;
    }

    /**
     * Scroll wheel input is routed to whichever left-side panel is under the cursor, moving 12
     * pixels per notch against the wheel direction: a positive verticalAmount lowers the offset
     * and scrolls toward the top. The cast applies to the negated signum before the multiply, so
     * each event moves exactly 12 pixels whatever its magnitude. If neither panel is hit, the base
     * handler receives the vertical amount only.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        PanelLayout layout = layout();
        VillagerInfoState infoState = currentVillagerInfoState();
        PoiDebugState poiState = currentPoiDebugState();
        Optional<InfoPanelLayout> infoLayout = infoPanelLayout(layout);
        if (infoLayout.isPresent() && isMouseInInfoPanel(mouseX, mouseY, infoLayout.get())) {
            villagerInfoScrollOffset = clampInfoPanelScrollOffset(villagerInfoScrollOffset + (int) -Math.signum(verticalAmount) * 12, infoLayout.get(), infoState);
            return true;
        }

        Optional<PoiPanelLayout> poiLayout = poiPanelLayout(layout);
        if (poiLayout.isPresent() && isMouseInPoiPanel(mouseX, mouseY, poiLayout.get())) {
            poiDebugScrollOffset = clampPoiDebugScrollOffset(poiDebugScrollOffset + (int) -Math.signum(verticalAmount) * 12, poiLayout.get(), poiState);
            return true;
        }

        return super.mouseScrolled(mouseX, mouseY, 0.0D, verticalAmount);
    }

    /**
     * Drawing order matters because later draws land on top: background, main panel, inset
     * backgrounds, panel contents, then the widgets via super, and last the tooltip of the hovered
     * inventory stack. Sync state is reread for each part, so a single frame can mix values if the
     * sync state changes between reads.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        PanelLayout layout = layout();
        guiGraphics.fill(layout.panelX(), layout.panelY(), layout.panelX() + layout.panelWidth(), layout.panelY() + layout.panelHeight(), PANEL_BACKGROUND);
        guiGraphics.outline(layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), PANEL_BORDER);

        guiGraphics.centeredText(font, title, layout.panelX() + (layout.panelWidth() / 2), layout.panelY() + TITLE_Y_OFFSET, TEXT_PRIMARY);

        Optional<InfoPanelLayout> infoLayout = infoPanelLayout(layout);
        Optional<PoiPanelLayout> poiLayout = poiPanelLayout(layout);
        InventoryPanelLayout inventoryLayout = inventoryPanelLayout(layout);
        infoLayout.ifPresent(panel -> drawInsetPanelBackground(guiGraphics, panel.x(), panel.y(), panel.width(), panel.height()));
        poiLayout.ifPresent(panel -> drawInsetPanelBackground(guiGraphics, panel.x(), panel.y(), panel.width(), panel.height()));
        drawInsetPanelBackground(guiGraphics, inventoryLayout.x(), inventoryLayout.y(), inventoryLayout.width(), inventoryLayout.height());

        infoLayout.ifPresent(panel -> renderInfoPanel(guiGraphics, panel, currentVillagerInfoState()));
        poiLayout.ifPresent(panel -> renderPoiPanel(guiGraphics, panel, currentPoiDebugState()));
        renderInventoryPanel(guiGraphics, inventoryLayout, mouseX, mouseY, currentVillagerInfoState());

        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        ItemStack hoveredStack = hoveredInventoryStack(mouseX, mouseY, inventoryLayout, currentVillagerInfoState());
        if (!hoveredStack.isEmpty()) {
            guiGraphics.setTooltipForNextFrame(font, hoveredStack, mouseX, mouseY);
        }
    }

    /**
     * Called from init, tick and the toggle handlers. While the POI panel is hidden the action
     * list is empty, so every POI button ends up hidden and inactive. Otherwise only the actions
     * the server lists are laid out and enabled.
     */
    private void updateButtonState() {
        if (toggleInfoButton != null) {
            toggleInfoButton.setMessage(toggleInfoLabel());
        }
        if (togglePoiButton != null) {
            togglePoiButton.setMessage(togglePoiLabel());
        }
        if (pickupButton != null) {
            pickupButton.active = currentVillagerInfoState().pickupActionEnabled();
        }

        PoiDebugState poiDebugState = currentPoiDebugState();
        List<PoiAction> availableActions = showPoiDebugPanel ? poiDebugState.availableActions() : List.of();
        positionPoiButtons(poiPanelLayout(layout()).orElse(null), availableActions);
        for (Map.Entry<PoiAction, Button> entry : poiButtons.entrySet()) {
            Button button = entry.getValue();
            button.visible = availableActions.contains(entry.getKey());
            button.active = button.visible;
        }
    }

    /**
     * Each refresh re-announces the active view preferences and resends the condition tree. The
     * screen then reads whatever state arrives in the client sync store.
     */
    private void requestCurrentState() {
        pushViewPreferences(true);
        packetSender.send(new C2SUpdateConditionTreePayload(villagerTarget, conditionPayload));
    }

    /**
     * The pickup request is sent and the screen closes at once, without waiting for a reply.
     */
    private void requestPickupVillager() {
        packetSender.send(new C2SRequestPickupVillagerPayload(villagerTarget));
        onClose();
    }

    /**
     * Passes this screen into the config screen's constructor.
     */
    private void openConfigScreen() {
        minecraft.setScreen(new VillagerOrdinanceConfigScreen(this));
    }

    /**
     * Payload flags in order: the first flag is true while inspecting, followed by info
     * visibility, POI visibility and inspectionActive. When inspection is inactive every flag is
     * false, whatever the current panel toggles are.
     */
    private void pushViewPreferences(boolean inspectionActive) {
        if (!inspectionActive) {
            packetSender.send(new C2SUpdateViewPreferencesPayload(villagerTarget, false, false, false, false));
            return;
        }
        packetSender.send(new C2SUpdateViewPreferencesPayload(villagerTarget, true, showVillagerInfoPanel, showPoiDebugPanel, inspectionActive));
    }

    private void requestPoiAction(PoiAction action) {
        packetSender.send(new C2SRequestPoiActionPayload(villagerTarget, action));
    }

    /**
     * Falls back to an empty state for this target when nothing is synced yet, so callers never
     * have to handle a missing state.
     */
    private SyncedVillagerState currentSyncedState() {
        return VillagerOrdinanceClientSyncState.stateFor(villagerTarget.villagerUuid())
                .orElseGet(() -> SyncedVillagerState.empty(villagerTarget));
    }

    private VillagerInfoState currentVillagerInfoState() {
        return currentSyncedState().villagerInfoState();
    }

    private PoiDebugState currentPoiDebugState() {
        return currentSyncedState().poiDebugState();
    }

    private ClientConfigModel clientConfig() {
        return VillagerOrdinanceConfigState.client();
    }

    private Component toggleInfoLabel() {
        return showVillagerInfoPanel
                ? Component.translatable("screen.villager_ordinance.hide_info")
                : Component.translatable("screen.villager_ordinance.show_info");
    }

    private Component togglePoiLabel() {
        return showPoiDebugPanel
                ? Component.translatable("screen.villager_ordinance.hide_poi")
                : Component.translatable("screen.villager_ordinance.show_poi");
    }

    /**
     * An exhaustive switch over PoiAction with no default branch, so adding an action requires a
     * label here. The labels are literal English text rather than translation keys.
     */
    private Component actionLabel(PoiAction action) {
        return switch (action) {
            case FORCE_UNLINK_WORKSTATION -> Component.literal("Unlink WS");
            case FORCE_RESCAN -> Component.literal("Rescan");
            case REEVALUATE_POI -> Component.literal("Recheck");
            case FORCE_UNLINK_BED -> Component.literal("Unlink Bed");
        };
    }

    /**
     * Fits the panel to the screen with 12 pixels of margin on each side, clamped to widths of
     * 340–400 and heights of 228–260, then centers it. Example: on a 480x270 screen the width is
     * min(max(340, 456), 400) = 400 and the height is min(max(228, 246), 260) = 246, placed at
     * (40, 12). On screens smaller than the minimums the panel overflows and its x or y becomes
     * negative.
     */
    private PanelLayout layout() {
        int panelWidth = Math.min(Math.max(340, width - 24), 400);
        int panelHeight = Math.min(Math.max(228, height - 24), 260);
        int panelX = (width - panelWidth) / 2;
        int panelY = (height - panelHeight) / 2;
        return new PanelLayout(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * The info panel fills the space left of the inventory panel, with 8-pixel margins on both
     * sides. In the 400x246 example the body is 246-66 = 180 tall and the panel is 400-120-16 =
     * 264 wide. When the POI panel is also shown, the POI share is bodyHeight/3 clamped to 72–104.
     * Here 180/3 = 60 rises to 72, so the info panel gets max(56, 180-72-8) = 100.
     */
    private Optional<InfoPanelLayout> infoPanelLayout(PanelLayout layout) {
        if (!showVillagerInfoPanel) {
            return Optional.empty();
        }

        int leftX = layout.panelX() + 8;
        int topY = layout.panelY() + CONTENT_TOP_OFFSET;
        int leftWidth = inventoryPanelLayout(layout).x() - leftX - 8;
        int bodyHeight = layout.panelHeight() - (CONTENT_TOP_OFFSET + CONTENT_BOTTOM_MARGIN);
        if (showPoiDebugPanel) {
            int poiHeight = Math.max(72, Math.min(104, bodyHeight / 3));
            return Optional.of(new InfoPanelLayout(leftX, topY, leftWidth, Math.max(56, bodyHeight - poiHeight - 8)));
        }
        return Optional.of(new InfoPanelLayout(leftX, topY, leftWidth, bodyHeight));
    }

    /**
     * The POI panel takes the whole left body when the info panel is hidden. Otherwise it starts 8
     * pixels below the info panel and extends to the body bottom, with a floor of 56. In the
     * 400x246 example it starts at panelY+162 and is 234-162 = 72 tall. The orElseThrow cannot
     * fail here, because the info layout is present whenever showVillagerInfoPanel is true.
     */
    private Optional<PoiPanelLayout> poiPanelLayout(PanelLayout layout) {
        if (!showPoiDebugPanel) {
            return Optional.empty();
        }

        int leftX = layout.panelX() + 8;
        int topY = layout.panelY() + CONTENT_TOP_OFFSET;
        int leftWidth = inventoryPanelLayout(layout).x() - leftX - 8;
        int bodyHeight = layout.panelHeight() - (CONTENT_TOP_OFFSET + CONTENT_BOTTOM_MARGIN);
        if (!showVillagerInfoPanel) {
            return Optional.of(new PoiPanelLayout(leftX, topY, leftWidth, bodyHeight));
        }

        InfoPanelLayout infoPanelLayout = infoPanelLayout(layout).orElseThrow();
        int poiY = infoPanelLayout.y() + infoPanelLayout.height() + 8;
        int poiHeight = Math.max(56, (layout.panelY() + layout.panelHeight() - CONTENT_BOTTOM_MARGIN) - poiY);
        return Optional.of(new PoiPanelLayout(leftX, poiY, leftWidth, poiHeight));
    }

    /**
     * Fixed 112-pixel column, 8 pixels inside the panel's right edge, spanning the same body
     * height as the left panels; both left panels take their width from its x.
     */
    private InventoryPanelLayout inventoryPanelLayout(PanelLayout layout) {
        int width = 112;
        return new InventoryPanelLayout(
                layout.panelX() + layout.panelWidth() - width - 8,
                layout.panelY() + CONTENT_TOP_OFFSET,
                width,
                layout.panelHeight() - (CONTENT_TOP_OFFSET + CONTENT_BOTTOM_MARGIN)
        );
    }

    /**
     * Lines are drawn from 20 pixels below the panel top minus the scroll offset. The scissor
     * rectangle hides anything scrolled above the header or below the panel's 4-pixel bottom
     * inset. Each line's height comes from word wrapping at its own width, with a 32-pixel
     * minimum, plus its spacingAfter.
     */
    private void renderInfoPanel(GuiGraphicsExtractor guiGraphics, InfoPanelLayout layout, VillagerInfoState villagerInfoState) {
        guiGraphics.text(font, Component.literal("Villager Info"), layout.x() + 8, layout.y() + 6, TEXT_ACCENT, false);

        int clipLeft = layout.x() + 4;
        int clipTop = layout.y() + 18;
        int clipRight = layout.x() + layout.width() - 4;
        int clipBottom = layout.y() + layout.height() - 4;
        int currentY = (layout.y() + 20) - villagerInfoScrollOffset;
        guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        for (InfoPanelLine line : infoPanelLines(villagerInfoState)) {
            int lineX = layout.x() + 8 + line.indentPixels();
            int lineWidth = Math.max(32, layout.width() - 16 - line.indentPixels());
            guiGraphics.textWithWordWrap(font, line.text(), lineX, currentY, lineWidth, line.color());
            currentY += font.wordWrapHeight(line.text(), lineWidth) + line.spacingAfter();
        }
        guiGraphics.disableScissor();
    }

    /**
     * The fields are drawn in a fixed order that poiPanelContentHeight repeats for scroll
     * clamping. The clip bottom is raised by the button area, so text never draws under the action
     * buttons. With 4 actions that is 2 rows, or 2*24+4 = 52 pixels.
     */
    private void renderPoiPanel(GuiGraphicsExtractor guiGraphics, PoiPanelLayout layout, PoiDebugState poiDebugState) {
        guiGraphics.text(font, Component.literal("POI Debug"), layout.x() + 8, layout.y() + 6, TEXT_ACCENT, false);

        int buttonRows = poiActionRowCount(poiDebugState.availableActions().size());
        int buttonSpace = buttonRows <= 0 ? 0 : ((buttonRows * POI_BUTTON_ROW_SPACING) + 4);
        int clipLeft = layout.x() + 4;
        int clipTop = layout.y() + 18;
        int clipRight = layout.x() + layout.width() - 4;
        int clipBottom = layout.y() + layout.height() - buttonSpace - 4;
        int textWidth = layout.width() - 16;
        int currentY = (layout.y() + 20) - poiDebugScrollOffset;
        guiGraphics.enableScissor(clipLeft, clipTop, clipRight, clipBottom);
        currentY = drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "Job Site", poiDebugState.hasValidJobSite() ? "Valid" : "Missing", TEXT_PRIMARY);
        currentY = drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "Profession Match", poiDebugState.workstationMatchesProfession() ? "Yes" : "No", TEXT_PRIMARY);
        currentY = drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "Owner", poiDebugState.workstationOwnerDescription(), TEXT_MUTED);
        currentY = drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "Bed", poiDebugState.linkedBedDescription(), TEXT_MUTED);
        currentY = drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "Restock", poiDebugState.restockFailureReason(), TEXT_MUTED);
        drawPoiDebugLine(guiGraphics, layout.x() + 8, currentY, textWidth, "State", poiDebugState.professionDebugText(), TEXT_MUTED);
        guiGraphics.disableScissor();
    }

    /**
     * Slots fill row by row, four per row, centered in the panel. For index i the slot sits at
     * column i%4 and row i/4, with a 22-pixel pitch. Items are drawn 1 pixel inside each 18-pixel
     * slot.
     */
    private void renderInventoryPanel(GuiGraphicsExtractor guiGraphics, InventoryPanelLayout layout, int mouseX, int mouseY, VillagerInfoState villagerInfoState) {
        guiGraphics.text(font, Component.literal("Inventory"), layout.x() + 8, layout.y() + 6, TEXT_ACCENT, false);

        int gridWidth = (SLOTS_PER_ROW * SLOT_SIZE) + ((SLOTS_PER_ROW - 1) * SLOT_SPACING);
        int gridX = layout.x() + (layout.width() - gridWidth) / 2;
        int gridY = layout.y() + 22;

        for (int index = 0; index < villagerInfoState.inventorySlots().size(); index++) {
            int column = index % SLOTS_PER_ROW;
            int row = index / SLOTS_PER_ROW;
            int slotX = gridX + column * (SLOT_SIZE + SLOT_SPACING);
            int slotY = gridY + row * (SLOT_SIZE + SLOT_SPACING);
            guiGraphics.fill(slotX, slotY, slotX + SLOT_SIZE, slotY + SLOT_SIZE, 0xB0151B20);
            guiGraphics.outline(slotX, slotY, SLOT_SIZE, SLOT_SIZE, PANEL_BORDER);

            ItemStack stack = ClientItemStackSnapshots.toClientItemStack(villagerInfoState.inventorySlots().get(index));
            if (!stack.isEmpty()) {
                guiGraphics.item(stack, slotX + 1, slotY + 1);
                guiGraphics.itemDecorations(font, stack, slotX + 1, slotY + 1);
            }
        }

        // The summary text sits 6 pixels below the last row. The row count is the ceiling of
        // slots/4, so 8 slots give 2 rows and textY = gridY + 44 + 6.
        int textY = gridY + ((((villagerInfoState.inventorySlots().size() + SLOTS_PER_ROW - 1) / SLOTS_PER_ROW)) * (SLOT_SIZE + SLOT_SPACING)) + 6;
        guiGraphics.centeredText(
                font,
                Component.translatable("screen.villager_ordinance.inventory_slots_used", occupiedSlotCount(villagerInfoState.inventorySlots()), villagerInfoState.inventorySlots().size()),
                layout.x() + (layout.width() / 2),
                textY,
                TEXT_PRIMARY
        );
        // The hint text switches to match whether clicking slots is currently allowed, the same
        // flag mouseClicked checks.
        guiGraphics.textWithWordWrap(
                font,
                Component.translatable(villagerInfoState.emptyInventoryActionEnabled()
                        ? "screen.villager_ordinance.inventory_overflow_hint"
                        : "screen.villager_ordinance.inventory_empty_disabled"),
                layout.x() + 8,
                textY + 12,
                layout.width() - 16,
                TEXT_MUTED
        );
    }

    /**
     * Returns EMPTY when no slot is under the cursor, so the caller can use isEmpty() to decide
     * whether to set a tooltip.
     */
    private ItemStack hoveredInventoryStack(int mouseX, int mouseY, InventoryPanelLayout layout, VillagerInfoState villagerInfoState) {
        int slotIndex = slotIndexAt(mouseX, mouseY, layout, villagerInfoState.inventorySlots().size());
        if (slotIndex < 0) {
            return ItemStack.EMPTY;
        }
        return ClientItemStackSnapshots.toClientItemStack(villagerInfoState.inventorySlots().get(slotIndex));
    }

    /**
     * Uses the same grid math as renderInventoryPanel, so clicks and tooltips line up with the
     * drawn slots. The bounds are half-open, so the 4-pixel gaps between slots hit nothing.
     * Returns -1 when no slot is under the point, including when slotCount is 0.
     */
    private int slotIndexAt(double mouseX, double mouseY, InventoryPanelLayout layout, int slotCount) {
        int gridWidth = (SLOTS_PER_ROW * SLOT_SIZE) + ((SLOTS_PER_ROW - 1) * SLOT_SPACING);
        int gridX = layout.x() + (layout.width() - gridWidth) / 2;
        int gridY = layout.y() + 22;

        for (int index = 0; index < slotCount; index++) {
            int column = index % SLOTS_PER_ROW;
            int row = index / SLOTS_PER_ROW;
            int slotX = gridX + column * (SLOT_SIZE + SLOT_SPACING);
            int slotY = gridY + row * (SLOT_SIZE + SLOT_SPACING);
            if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Hides every button first, so actions absent from the list stay hidden. Buttons are then
     * placed in list order and anchored to the panel bottom. Width is the shared space divided by
     * the column count, with a floor of 52. In a 264-wide panel with 2 columns that is
     * (264-16-4)/2 = 122 per button.
     */
    private void positionPoiButtons(PoiPanelLayout layout, List<PoiAction> availableActions) {
        for (Button button : poiButtons.values()) {
            button.visible = false;
        }
        if (layout == null || availableActions.isEmpty()) {
            return;
        }

        int columns = poiButtonColumns(availableActions.size());
        int totalSpacing = (columns - 1) * POI_BUTTON_COLUMN_SPACING;
        int buttonWidth = Math.max(52, (layout.width() - 16 - totalSpacing) / columns);
        int buttonX = layout.x() + 8;
        int buttonY = layout.y() + layout.height() - (poiActionRowCount(availableActions.size()) * POI_BUTTON_ROW_SPACING) - 4;

        int index = 0;
        for (PoiAction action : availableActions) {
            Button button = poiButtons.get(action);
            int column = index % columns;
            int row = index / columns;
            button.setPosition(buttonX + column * (buttonWidth + POI_BUTTON_COLUMN_SPACING), buttonY + row * POI_BUTTON_ROW_SPACING);
            button.setWidth(buttonWidth);
            button.visible = true;
            button.active = true;
            index++;
        }
    }

    /**
     * Ceiling of count divided by columns: 4 actions in 2 columns give 2 rows, 3 actions in 3
     * columns give 1 row, and 0 gives 0 rows.
     */
    private int poiActionRowCount(int visibleActionCount) {
        if (visibleActionCount <= 0) {
            return 0;
        }
        int columns = poiButtonColumns(visibleActionCount);
        return (visibleActionCount + columns - 1) / columns;
    }

    /**
     * 1, 2 or 3 actions go on a single row. Four or more use two columns, so 4 actions form a 2x2
     * grid instead of a cramped row of four.
     */
    private int poiButtonColumns(int visibleActionCount) {
        if (visibleActionCount <= 1) {
            return 1;
        }
        if (visibleActionCount == 2) {
            return 2;
        }
        return visibleActionCount <= 3 ? 3 : 2;
    }

    /**
     * Returns the Y where the next line should start: the wrapped height of this line plus 3
     * pixels of spacing.
     */
    private int drawPoiDebugLine(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, String value, int color) {
        Component line = Component.literal(label + ": " + value);
        guiGraphics.textWithWordWrap(font, line, x, y, width, color);
        return y + font.wordWrapHeight(line, width) + 3;
    }

    /**
     * Builds the info panel as sections, each with an accent-colored heading. Bullet items use 2
     * pixels of spacing, and the last one is bumped to 5 to set off the next section. Empty lists
     * get a single placeholder line with 5 pixels of spacing instead. This method runs once per
     * render and again for each scroll clamp, so it must stay side-effect free.
     */
    private List<InfoPanelLine> infoPanelLines(VillagerInfoState villagerInfoState) {
        List<InfoPanelLine> lines = new ArrayList<>();
        lines.add(infoLine("Breeding", TEXT_ACCENT, 2));
        lines.add(infoLine("Ready: " + yesNo(villagerInfoState.willingToBreed()), TEXT_PRIMARY, 2));
        lines.add(infoLine("Cooldown: " + villagerInfoState.breedingCooldownSeconds() + "s remaining", TEXT_PRIMARY, 2));
        // The growth line is only added while the value is positive, so a zero or negative value
        // drops the line entirely.
        if (villagerInfoState.babyGrowthSeconds() > 0L) {
            lines.add(infoLine("Grow Up: " + villagerInfoState.babyGrowthSeconds() + "s remaining", TEXT_PRIMARY, 2));
        }
        lines.add(infoLine("Missing Checks", TEXT_MUTED, 2));
        if (villagerInfoState.missingBreedingRequirements().isEmpty()) {
            lines.add(indentedInfoLine("- None", TEXT_MUTED, 5, 10));
        } else {
            for (String requirement : villagerInfoState.missingBreedingRequirements()) {
                lines.add(indentedInfoLine("- " + requirement, TEXT_MUTED, 2, 10));
            }
            bumpLastLineSpacing(lines, 5);
        }

        lines.add(infoLine("Work", TEXT_ACCENT, 2));
        lines.add(infoLine("Can Work Now: " + yesNo(villagerInfoState.canWorkAtWorkstation()), TEXT_PRIMARY, 2));
        lines.add(indentedInfoLine(villagerInfoState.workstationStatus(), TEXT_MUTED, 5, 10));

        lines.add(infoLine("Restock", TEXT_ACCENT, 2));
        lines.add(infoLine("Timer: " + villagerInfoState.restockTimerSeconds() + "s remaining", TEXT_PRIMARY, 2));
        lines.add(indentedInfoLine(villagerInfoState.restockStatus(), TEXT_MUTED, 5, 10));

        lines.add(infoLine("Player Reputation", TEXT_ACCENT, 2));
        lines.add(infoLine("Total Reputation: " + villagerInfoState.playerReputation(), TEXT_PRIMARY, 2));
        if (villagerInfoState.playerGossipLines().isEmpty()) {
            lines.add(indentedInfoLine("- No player-specific gossips.", TEXT_MUTED, 5, 10));
        } else {
            for (String gossipLine : villagerInfoState.playerGossipLines()) {
                lines.add(indentedInfoLine("- " + gossipLine, TEXT_MUTED, 2, 10));
            }
            bumpLastLineSpacing(lines, 5);
        }

        lines.add(infoLine("Iron Golems", TEXT_ACCENT, 2));
        if (villagerInfoState.ironGolemInfoLines().isEmpty()) {
            lines.add(indentedInfoLine("No synced iron golem data.", TEXT_MUTED, 5, 10));
        } else {
            for (String line : villagerInfoState.ironGolemInfoLines()) {
                lines.add(indentedInfoLine(line, TEXT_MUTED, 2, 10));
            }
            bumpLastLineSpacing(lines, 5);
        }

        // A pricing line starting with "Offer " begins a new offer block. Every block after the
        // first gets 6 pixels of spacing above it, added by bumping the previous line. All other
        // lines are shown indented 12 pixels with their leading whitespace removed.
        lines.add(infoLine("Trade Pricing", TEXT_ACCENT, 2));
        if (villagerInfoState.pricingBreakdownLines().isEmpty()) {
            lines.add(indentedInfoLine("No synced pricing data.", TEXT_MUTED, 2, 10));
        } else {
            boolean firstOffer = true;
            for (String pricingLine : villagerInfoState.pricingBreakdownLines()) {
                if (pricingLine.startsWith("Offer ")) {
                    if (!firstOffer) {
                        bumpLastLineSpacing(lines, 6);
                    }
                    lines.add(infoLine(pricingLine, TEXT_PRIMARY, 2));
                    firstOffer = false;
                } else {
                    lines.add(indentedInfoLine(pricingLine.stripLeading(), TEXT_MUTED, 2, 12));
                }
            }
            bumpLastLineSpacing(lines, 4);
        }

        // Returns an unmodifiable copy, so callers only iterate and never edit the built list.
        return List.copyOf(lines);
    }

    /**
     * Sums wrapped line heights and spacing the same way renderInfoPanel advances currentY. The
     * only difference is the 24-pixel minimum line width, against 32 in the renderer.
     */
    private int infoPanelContentHeight(InfoPanelLayout layout, VillagerInfoState villagerInfoState) {
        int height = 0;
        for (InfoPanelLine line : infoPanelLines(villagerInfoState)) {
            int lineWidth = Math.max(24, layout.width() - 16 - line.indentPixels());
            height += font.wordWrapHeight(line.text(), lineWidth) + line.spacingAfter();
        }
        return height;
    }

    /**
     * Visible height is the panel height minus 26, so the maximum offset is contentHeight minus
     * that, never below 0. Example: 300 pixels of content in a 100-tall panel allow offsets 0 to
     * 226. Content that fits pins the offset at 0.
     */
    private int clampInfoPanelScrollOffset(int value, InfoPanelLayout layout, VillagerInfoState villagerInfoState) {
        int visibleHeight = Math.max(1, layout.height() - 26);
        return Math.max(0, Math.min(Math.max(0, infoPanelContentHeight(layout, villagerInfoState) - visibleHeight), value));
    }

    /**
     * Must mirror the lines and formats in renderPoiPanel, each followed by 3 pixels as
     * drawPoiDebugLine adds, or scrolling would stop short of or past the real content.
     */
    private int poiPanelContentHeight(PoiPanelLayout layout, PoiDebugState poiDebugState) {
        int textWidth = layout.width() - 16;
        int height = 0;
        height += font.wordWrapHeight(Component.literal("Job Site: " + (poiDebugState.hasValidJobSite() ? "Valid" : "Missing")), textWidth) + 3;
        height += font.wordWrapHeight(Component.literal("Profession Match: " + (poiDebugState.workstationMatchesProfession() ? "Yes" : "No")), textWidth) + 3;
        height += font.wordWrapHeight(Component.literal("Owner: " + poiDebugState.workstationOwnerDescription()), textWidth) + 3;
        height += font.wordWrapHeight(Component.literal("Bed: " + poiDebugState.linkedBedDescription()), textWidth) + 3;
        height += font.wordWrapHeight(Component.literal("Restock: " + poiDebugState.restockFailureReason()), textWidth) + 3;
        height += font.wordWrapHeight(Component.literal("State: " + poiDebugState.professionDebugText()), textWidth) + 3;
        return height;
    }

    /**
     * Visible text height excludes the 22-pixel header area and the button block, so the scroll
     * range grows when more action buttons take space at the bottom.
     */
    private int clampPoiDebugScrollOffset(int value, PoiPanelLayout layout, PoiDebugState poiDebugState) {
        int buttonRows = poiActionRowCount(poiDebugState.availableActions().size());
        int buttonSpace = buttonRows <= 0 ? 0 : ((buttonRows * POI_BUTTON_ROW_SPACING) + 4);
        int visibleHeight = Math.max(1, layout.height() - 22 - buttonSpace);
        return Math.max(0, Math.min(Math.max(0, poiPanelContentHeight(layout, poiDebugState) - visibleHeight), value));
    }

    /**
     * The bounds include the right and bottom edges, unlike the half-open slot test.
     */
    private boolean isMouseInInfoPanel(double mouseX, double mouseY, InfoPanelLayout layout) {
        return mouseX >= layout.x()
                && mouseX <= layout.x() + layout.width()
                && mouseY >= layout.y()
                && mouseY <= layout.y() + layout.height();
    }

    private boolean isMouseInPoiPanel(double mouseX, double mouseY, PoiPanelLayout layout) {
        return mouseX >= layout.x()
                && mouseX <= layout.x() + layout.width()
                && mouseY >= layout.y()
                && mouseY <= layout.y() + layout.height();
    }

    private void drawInsetPanelBackground(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        guiGraphics.fill(x, y, x + width, y + height, 0xB0151B20);
        guiGraphics.outline(x, y, width, height, PANEL_BORDER);
    }

    /**
     * Reports the whole main panel as the single area to exclude; it is recomputed on each call,
     * so it follows screen resizes.
     */
    @Override
    public List<JeiExclusionArea> villagerOrdinanceJeiExclusionAreas() {
        PanelLayout layout = layout();
        return List.of(new JeiExclusionArea(layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight()));
    }

    private int occupiedSlotCount(List<ItemStackSnapshot> inventorySlots) {
        int occupied = 0;
        for (ItemStackSnapshot inventorySlot : inventorySlots) {
            if (!inventorySlot.empty()) {
                occupied++;
            }
        }
        return occupied;
    }

    /**
     * Records are immutable, so the last line is replaced with a copy that differs only in
     * spacingAfter. An empty list is left unchanged.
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

    private String yesNo(boolean value) {
        return value ? "Yes" : "No";
    }

    private record PanelLayout(int panelX, int panelY, int panelWidth, int panelHeight) {
    }

    private record InfoPanelLayout(int x, int y, int width, int height) {
    }

    private record PoiPanelLayout(int x, int y, int width, int height) {
    }

    private record InventoryPanelLayout(int x, int y, int width, int height) {
    }

    /**
     * spacingAfter is the extra vertical gap added after the wrapped text. indentPixels shifts the
     * line right and narrows its wrap width by the same amount.
     */
    private record InfoPanelLine(Component text, int color, int spacingAfter, int indentPixels) {
    }
}
