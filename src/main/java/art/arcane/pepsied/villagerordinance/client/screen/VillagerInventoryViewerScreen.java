/*
 * Shows one villager's inventory as a four-column grid inside a centered panel. The player can
 * left-click a filled slot to take that stack, or use a button to empty the whole inventory. The
 * screen keeps no inventory data of its own. Every render, click and button update reads the
 * latest state from the client sync store by the villager's UUID, and falls back to an empty state
 * when there is none. On init and then every 20 ticks it sends the view preferences and the
 * condition tree it was opened with. Closing shows the parent merchant screen again and calls its
 * resume hook.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.ClientItemStackSnapshots;
import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestEmptyVillagerInventoryPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.sync.SyncedVillagerState;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class VillagerInventoryViewerScreen extends Screen {
    private static final int PANEL_WIDTH = 216;
    private static final int PANEL_HEIGHT = 186;
    private static final int SLOT_SIZE = 18;
    private static final int SLOT_SPACING = 4;
    private static final int SLOTS_PER_ROW = 4;
    /**
     * Ticks between state refresh requests. At the normal 20 ticks per second this is about one
     * request per second.
     */
    private static final int STATE_SYNC_INTERVAL_TICKS = 20;
    private static final int PANEL_BACKGROUND = 0xD0101519;
    private static final int PANEL_BORDER = 0xFF557385;
    private static final int TEXT_PRIMARY = 0xFFEAF4F6;
    private static final int TEXT_MUTED = 0xFF9EB1BC;
    private static final int TEXT_ACCENT = 0xFFF7C65D;

    private final VillagerOrdinanceMerchantScreen parent;
    private final VillagerTarget villagerTarget;
    private final ClientPacketSender packetSender;
    /**
     * The condition tree given at construction. It is re-sent unchanged with every refresh request
     * and never edited here.
     */
    private final ConditionTreePayload currentConditionPayload;

    /**
     * Stays null until init runs, so updateButtonState returns early if it is called before then.
     */
    private Button emptyInventoryButton;
    /**
     * Counts ticks since the last periodic refresh. It is reset only in tick, not by the request
     * sent from init.
     */
    private int stateSyncTicker;

    public VillagerInventoryViewerScreen(
        VillagerOrdinanceMerchantScreen parent,
        VillagerTarget villagerTarget,
        ClientPacketSender packetSender,
        ConditionTreePayload currentConditionPayload
    ) {
        super(Component.translatable("screen.villager_ordinance.inventory_viewer"));
        this.parent = parent;
        this.villagerTarget = villagerTarget;
        this.packetSender = packetSender;
        this.currentConditionPayload = currentConditionPayload;
    }

    @Override
    protected void init() {
        // Centers the panel. For example, a 480x270 screen gives panelX = (480-216)/2 = 132 and
        // panelY = (270-186)/2 = 42. The same formula is repeated in extractRenderState and
        // slotIndexAt, so all three must stay in step.
        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;

        // The Done button goes through onClose, so the parent's resume hook runs as it does for
        // any other close.
        this.addRenderableWidget(Button.builder(
            Component.translatable("screen.villager_ordinance.done"),
            button -> this.onClose()
        ).bounds(panelX + 12, panelY + PANEL_HEIGHT - 30, 72, 20).build());

        this.emptyInventoryButton = this.addRenderableWidget(Button.builder(
            Component.translatable("screen.villager_ordinance.empty_inventory"),
            button -> this.requestEmptyInventory()
        ).bounds(panelX + PANEL_WIDTH - 120, panelY + PANEL_HEIGHT - 30, 108, 20).build());

        // Requests fresh state right away rather than waiting for the first 20-tick refresh. The
        // button state that follows uses whatever state is already synced.
        this.requestCurrentState();
        this.updateButtonState();
    }

    @Override
    public void tick() {
        super.tick();
        // Recomputed every tick because server responses can change the synced state between
        // ticks.
        this.updateButtonState();
        this.stateSyncTicker += 1;
        // With an interval of 20, periodic requests go out on ticks 20, 40, 60 and so on, in
        // addition to the one from init.
        if (this.stateSyncTicker >= STATE_SYNC_INTERVAL_TICKS) {
            this.stateSyncTicker = 0;
            this.requestCurrentState();
        }
    }

    @Override
    public void onClose() {
        // The parent becomes the current screen before its resume hook is called.
        this.minecraft.setScreen(this.parent);
        this.parent.resumeAfterInventoryViewer();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a press on Done or Empty never reaches the slot logic.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Only button 0, the primary mouse button, takes stacks.
        if (event.button() != 0) {
            return false;
        }

        VillagerInfoState villagerInfoState = this.currentVillagerInfoState();
        // Taking a single stack uses the same enabled flag as emptying the whole inventory. While
        // that flag is off, slot clicks are ignored.
        if (!villagerInfoState.emptyInventoryActionEnabled()) {
            return false;
        }

        // Hit-tests only as many slots as the current state holds, so the grid matches what was
        // drawn.
        int slotIndex = this.slotIndexAt(event.x(), event.y(), villagerInfoState.inventorySlots().size());
        if (slotIndex < 0) {
            return false;
        }

        ItemStackSnapshot snapshot = villagerInfoState.inventorySlots().get(slotIndex);
        if (snapshot.empty()) {
            return false;
        }

        // Only sends the request. The slot's display changes once the server's reply updates the
        // sync store.
        this.packetSender.send(new C2SRequestTakeVillagerInventoryStackPayload(this.villagerTarget, slotIndex));
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        guiGraphics.fill(panelX, panelY, panelX + PANEL_WIDTH, panelY + PANEL_HEIGHT, PANEL_BACKGROUND);
        guiGraphics.outline(panelX, panelY, PANEL_WIDTH, PANEL_HEIGHT, PANEL_BORDER);

        guiGraphics.centeredText(this.font, this.title, this.width / 2, panelY + 10, TEXT_PRIMARY);

        VillagerInfoState villagerInfoState = this.currentVillagerInfoState();
        // Shown as used versus total; for example, 3 filled snapshots out of 8 give the arguments
        // 3 and 8.
        int occupiedSlots = this.occupiedSlotCount(villagerInfoState.inventorySlots());
        guiGraphics.centeredText(
            this.font,
            Component.translatable(
                "screen.villager_ordinance.inventory_slots_used",
                occupiedSlots,
                villagerInfoState.inventorySlots().size()
            ),
            this.width / 2,
            panelY + 24,
            TEXT_ACCENT
        );

        // Grid width is 4*18 + 3*4 = 84, so gridX = panelX + (216-84)/2 = panelX + 66.
        int gridWidth = (SLOT_SIZE * SLOTS_PER_ROW) + (SLOT_SPACING * (SLOTS_PER_ROW - 1));
        int gridX = panelX + ((PANEL_WIDTH - gridWidth) / 2);
        int gridY = panelY + 44;

        ItemStack hoveredStack = ItemStack.EMPTY;
        int hoveredSlot = -1;
        // Slot i goes to column i%4 and row i/4. For example, index 5 lands in column 1, row 1, at
        // gridX+22 and gridY+22.
        for (int index = 0; index < villagerInfoState.inventorySlots().size(); index++) {
            int column = index % SLOTS_PER_ROW;
            int row = index / SLOTS_PER_ROW;
            int slotX = gridX + (column * (SLOT_SIZE + SLOT_SPACING));
            int slotY = gridY + (row * (SLOT_SIZE + SLOT_SPACING));
            this.drawSlot(guiGraphics, slotX, slotY);

            ItemStackSnapshot snapshot = villagerInfoState.inventorySlots().get(index);
            ItemStack stack = ClientItemStackSnapshots.toClientItemStack(snapshot);
            if (!stack.isEmpty()) {
                // The item is inset by 1 pixel inside the 18-pixel slot frame.
                guiGraphics.item(stack, slotX + 1, slotY + 1);
                guiGraphics.itemDecorations(this.font, stack, slotX + 1, slotY + 1);
            }

            // Bounds are half-open, so the 4-pixel gaps between slots register no hover.
            if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                hoveredStack = stack;
                hoveredSlot = index;
            }
        }

        int hintY = panelY + PANEL_HEIGHT - 56;
        // The disabled message takes priority, then the already-empty message; the overflow hint
        // shows only when the action is enabled and some slot is filled.
        if (!villagerInfoState.emptyInventoryActionEnabled()) {
            guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.inventory_empty_disabled"),
                panelX + 12,
                hintY,
                PANEL_WIDTH - 24,
                TEXT_MUTED
            );
        } else if (occupiedSlots == 0) {
            guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.inventory_already_empty"),
                panelX + 12,
                hintY,
                PANEL_WIDTH - 24,
                TEXT_MUTED
            );
        } else {
            guiGraphics.textWithWordWrap(
                this.font,
                Component.translatable("screen.villager_ordinance.inventory_overflow_hint"),
                panelX + 12,
                hintY,
                PANEL_WIDTH - 24,
                TEXT_MUTED
            );
        }

        // Widgets are drawn after the panel and grid so they appear on top. The tooltip is queued
        // afterwards, for the next frame.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // A filled slot shows the item tooltip. An empty hovered slot shows a 1-based label, so
        // index 0 reads "Empty slot 1".
        if (!hoveredStack.isEmpty()) {
            guiGraphics.setTooltipForNextFrame(this.font, hoveredStack, mouseX, mouseY);
        } else if (hoveredSlot >= 0) {
            guiGraphics.setTooltipForNextFrame(this.font, Component.literal("Empty slot " + (hoveredSlot + 1)), mouseX, mouseY);
        }
    }

    private void updateButtonState() {
        if (this.emptyInventoryButton == null) {
            return;
        }

        VillagerInfoState villagerInfoState = this.currentVillagerInfoState();
        // The button is hidden while the action is disabled. It is shown but inactive when no slot
        // is occupied.
        this.emptyInventoryButton.visible = villagerInfoState.emptyInventoryActionEnabled();
        this.emptyInventoryButton.active = villagerInfoState.emptyInventoryActionEnabled()
            && this.occupiedSlotCount(villagerInfoState.inventorySlots()) > 0;
    }

    private void requestCurrentState() {
        // Preferences are always sent before the condition tree.
        this.pushViewPreferences();
        this.packetSender.send(new C2SUpdateConditionTreePayload(this.villagerTarget, this.currentConditionPayload));
    }

    private void pushViewPreferences() {
        // The same fixed flags are sent on every refresh.
        this.packetSender.send(new C2SUpdateViewPreferencesPayload(
            this.villagerTarget,
            true,
            true,
            false,
            false
        ));
    }

    private void requestEmptyInventory() {
        this.packetSender.send(new C2SRequestEmptyVillagerInventoryPayload(this.villagerTarget));
    }

    /**
     * Repeats the layout math of extractRenderState, so a change to one must be made in the other.
     * Returns the first slot containing the point, or -1 for gaps, points outside the grid, or a
     * slotCount of 0.
     */
    private int slotIndexAt(double mouseX, double mouseY, int slotCount) {
        int panelX = (this.width - PANEL_WIDTH) / 2;
        int panelY = (this.height - PANEL_HEIGHT) / 2;
        int gridWidth = (SLOT_SIZE * SLOTS_PER_ROW) + (SLOT_SPACING * (SLOTS_PER_ROW - 1));
        int gridX = panelX + ((PANEL_WIDTH - gridWidth) / 2);
        int gridY = panelY + 44;

        for (int index = 0; index < slotCount; index++) {
            int column = index % SLOTS_PER_ROW;
            int row = index / SLOTS_PER_ROW;
            int slotX = gridX + (column * (SLOT_SIZE + SLOT_SPACING));
            int slotY = gridY + (row * (SLOT_SIZE + SLOT_SPACING));
            if (mouseX >= slotX && mouseX < slotX + SLOT_SIZE && mouseY >= slotY && mouseY < slotY + SLOT_SIZE) {
                return index;
            }
        }

        return -1;
    }

    /**
     * With no synced entry, returns an empty state for this target, so callers never deal with
     * absence.
     */
    private VillagerInfoState currentVillagerInfoState() {
        return this.syncedState()
            .map(SyncedVillagerState::villagerInfoState)
            .orElseGet(() -> VillagerInfoState.empty(this.villagerTarget));
    }

    private Optional<SyncedVillagerState> syncedState() {
        return VillagerOrdinanceClientSyncState.stateFor(this.villagerTarget.villagerUuid());
    }

    /**
     * Counts snapshots not flagged empty; an empty list gives 0.
     */
    private int occupiedSlotCount(List<ItemStackSnapshot> inventorySlots) {
        int occupied = 0;
        for (ItemStackSnapshot inventorySlot : inventorySlots) {
            if (!inventorySlot.empty()) {
                occupied += 1;
            }
        }
        return occupied;
    }

    private void drawSlot(GuiGraphicsExtractor guiGraphics, int x, int y) {
        // Slot fill uses its own color, with the border drawn over it in the panel's border color.
        guiGraphics.fill(x, y, x + SLOT_SIZE, y + SLOT_SIZE, 0xB0151B20);
        guiGraphics.outline(x, y, SLOT_SIZE, SLOT_SIZE, PANEL_BORDER);
    }

}
