/*
 * Draws a status screen for one villager's trade cycle. It has a trade list, cycle status,
 * villager identity and an optional POI debug panel, with three buttons along the bottom. The data
 * comes from the latest synced state if there is one, otherwise from the preview factory, and it
 * stays fixed for the life of the screen. init places the buttons right to left from the right
 * edge, and extractRenderState works out the panel layout again from the current width and height
 * on every frame. The trade panel returns the offer under the mouse, so its tooltip can be queued
 * after the widgets are drawn.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.Minecraft12111ClientCompat;
import art.arcane.pepsied.villagerordinance.client.village.VillageTradeBrowserClientController;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class VillagerOrdinanceScreen extends Screen {
    /**
     * Colours are ARGB. Fills use alpha 0xCC so they are partly see-through, while borders and
     * text use 0xFF and are opaque.
     */
    private static final int PANEL_BACKGROUND = 0xCC11161B;
    private static final int PANEL_BORDER = 0xFF567A8A;
    private static final int VISIBLE_ROW = 0xCC234A2C;
    private static final int LOCKED_ROW = 0xCC30343C;
    private static final int ROW_BORDER = 0xFF8FA5B3;
    private static final int TEXT_PRIMARY = 0xFFEAF4F6;
    private static final int TEXT_MUTED = 0xFFA8B8C2;
    private static final int TEXT_LOCKED = 0xFFD0D6DB;
    private static final int TEXT_ACCENT = 0xFFF7C65D;

    private final VillagerOrdinanceScreenData screenData;
    private final ClientPacketSender packetSender;
    /**
     * Starts true and is flipped by the POI toggle button. While it is true, the trade and
     * villager panels shrink by 118px to make room for the POI panel below them.
     */
    private boolean showPoiDebugPanel = true;

    private VillagerOrdinanceScreen(VillagerOrdinanceScreenData screenData, ClientPacketSender packetSender) {
        super(Component.translatable("screen.villager_ordinance.title"));
        this.screenData = screenData;
        this.packetSender = packetSender;
    }

    /**
     * Passes a null sender, so the trade browser button is built inactive and openTradeBrowser
     * returns early.
     */
    public static VillagerOrdinanceScreen preview() {
        VillagerOrdinanceScreenData screenData = VillagerOrdinanceClientSyncState.latestState()
                .map(VillagerOrdinanceScreenData::fromSyncedState)
                .orElseGet(VillagerOrdinancePreviewFactory::create);
        return new VillagerOrdinanceScreen(screenData, null);
    }

    /**
     * Chooses its data the same way as the no-argument overload. The trade browser is usable only
     * if the sender passed in is non-null.
     */
    public static VillagerOrdinanceScreen preview(ClientPacketSender packetSender) {
        VillagerOrdinanceScreenData screenData = VillagerOrdinanceClientSyncState.latestState()
                .map(VillagerOrdinanceScreenData::fromSyncedState)
                .orElseGet(VillagerOrdinancePreviewFactory::create);
        return new VillagerOrdinanceScreen(screenData, packetSender);
    }

    @Override
    protected void init() {
        // Buttons are 20px high, so a row 28px above the bottom leaves an 8px gap. For a width of
        // 427, close sits at x 319, the toggle at 319-8-98=213 and the trade browser at
        // 213-8-116=89.
        int buttonY = this.height - 28;
        int closeButtonWidth = 84;
        int togglePoiButtonWidth = 98;
        int tradeBrowserButtonWidth = 116;
        int buttonGap = 8;
        int closeButtonX = this.width - 24 - closeButtonWidth;
        int togglePoiButtonX = closeButtonX - buttonGap - togglePoiButtonWidth;
        int tradeBrowserButtonX = togglePoiButtonX - buttonGap - tradeBrowserButtonWidth;
        Button tradeBrowserButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.trade_browser_button"), button -> openTradeBrowser())
                .bounds(tradeBrowserButtonX, buttonY, tradeBrowserButtonWidth, 20)
                .build());
        // Stays inactive without a packet sender, because the browser needs one to open.
        tradeBrowserButton.active = this.packetSender != null;
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.toggle_poi"), button -> this.showPoiDebugPanel = !this.showPoiDebugPanel)
                .bounds(togglePoiButtonX, buttonY, togglePoiButtonWidth, 20)
                .build());
        this.addRenderableWidget(Button.builder(Component.translatable("screen.villager_ordinance.close"), button -> this.onClose())
                .bounds(closeButtonX, buttonY, closeButtonWidth, 20)
                .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        Minecraft12111ClientCompat.renderScreenBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        // Leaves a 22px margin on each side; the 56px cut from the height keeps the content clear
        // of the button row.
        int contentLeft = 22;
        int contentTop = 20;
        int contentWidth = this.width - 44;
        int contentHeight = this.height - 56;
        // Width is clamped to 180..220. For a screen width of 427, contentWidth is 383 and
        // 383/3=127, which is raised to 180, leaving tradeWidth 383-180-12=191.
        int statusWidth = Math.min(220, Math.max(180, contentWidth / 3));
        int tradeWidth = contentWidth - statusWidth - 12;
        // The 118px taken away is the 106px POI panel plus its 12px gap.
        int tradeHeight = this.showPoiDebugPanel ? contentHeight - 118 : contentHeight;

        guiGraphics.text(this.font, this.title, contentLeft, 8, TEXT_PRIMARY, false);
        guiGraphics.text(this.font,
                Component.literal("Preview screen bound to O for both Fabric and Forge client builds."),
                contentLeft,
                96,
                TEXT_MUTED,
                false);

        // Draws the rows and reports which offer, if any, the mouse is over, so the tooltip can be
        // set once everything else has been drawn.
        OfferSnapshot hoveredOffer = this.renderTradePanel(guiGraphics,
                contentLeft,
                contentTop,
                tradeWidth,
                tradeHeight,
                mouseX,
                mouseY);
        this.renderCyclePanel(guiGraphics, contentLeft + tradeWidth + 12, contentTop, statusWidth, 160);
        // The villager panel starts 172px down (the 160px cycle panel plus 12) and ends level with
        // the trade panel.
        this.renderVillagerPanel(guiGraphics, contentLeft + tradeWidth + 12, contentTop + 172, statusWidth, tradeHeight - 172);

        if (this.showPoiDebugPanel) {
            this.renderPoiPanel(guiGraphics, contentLeft, contentTop + tradeHeight + 12, contentWidth, 106);
        }

        // Widgets are drawn after the panels, so the buttons sit on top of them.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);

        // The tooltip is queued last so it shows above both the panels and the buttons.
        if (hoveredOffer != null) {
            guiGraphics.setTooltipForNextFrame(this.font, buildOfferTooltip(hoveredOffer), mouseX, mouseY);
        }
    }

    private OfferSnapshot renderTradePanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, int mouseX, int mouseY) {
        this.drawPanel(guiGraphics, x, y, width, height, Component.literal("Trades"));
        guiGraphics.text(this.font,
                Component.literal("Visible " + this.screenData.tradeViewState().visibleOffers().size()
                        + " / Locked " + this.screenData.tradeViewState().lockedOffers().size()),
                x + 10,
                y + 18,
                TEXT_MUTED,
                false);

        // The hover bounds are inclusive, but rows are 6px apart, so at most one row can match.
        OfferSnapshot hovered = null;
        // Rows start 34px below the panel top and repeat every 30px (24px high plus a 6px gap).
        int rowY = y + 34;
        for (OfferSnapshot offer : this.screenData.tradeViewState().offers()) {
            int rowHeight = 24;
            int rowBottom = rowY + rowHeight;
            // The hit box matches the filled row exactly: 8px in from each side, from rowY to
            // rowBottom inclusive.
            boolean hoveredRow = mouseX >= x + 8 && mouseX <= x + width - 8 && mouseY >= rowY && mouseY <= rowBottom;
            int fill = offer.isLocked() ? LOCKED_ROW : VISIBLE_ROW;
            guiGraphics.fill(x + 8, rowY, x + width - 8, rowBottom, fill);
            guiGraphics.outline(x + 8, rowY, width - 16, rowHeight, ROW_BORDER);

            Component leftLabel = Component.literal("#" + offer.meta().userFacingTradeRow()
                    + "  T" + offer.meta().userFacingTier()
                    + ":" + offer.meta().userFacingSlotInTier()
                    + "  " + shortItemName(offer.sellItem().itemId()));
            String buyLabel = shortItemName(offer.firstBuyItem().itemId()) + " x" + offer.firstBuyItem().count();
            // A second cost item is shown only when the offer has one.
            if (!offer.secondBuyItem().empty()) {
                buyLabel += " + " + shortItemName(offer.secondBuyItem().itemId()) + " x" + offer.secondBuyItem().count();
            }

            guiGraphics.text(this.font, leftLabel, x + 14, rowY + 5, offer.isLocked() ? TEXT_LOCKED : TEXT_PRIMARY, false);
            guiGraphics.text(this.font, Component.literal(buyLabel), x + 14, rowY + 14, TEXT_MUTED, false);
            // The status tag is placed a fixed 64px from the panel's right edge instead of being
            // measured.
            guiGraphics.text(this.font,
                    Component.literal(offer.isLocked() ? "LOCKED" : "VISIBLE"),
                    x + width - 64,
                    rowY + 9,
                    offer.isLocked() ? TEXT_ACCENT : TEXT_PRIMARY,
                    false);

            if (hoveredRow) {
                hovered = offer;
            }

            // The bound is checked after a row is drawn, so the first row always appears. For y=20
            // and height=200, rows are drawn at 54, 84, 114, 144 and 174, and then 204+24=228
            // exceeds 212, so the loop stops.
            rowY += rowHeight + 6;
            if (rowY + rowHeight > y + height - 8) {
                break;
            }
        }

        return hovered;
    }

    /**
     * Lines are stacked 16px apart. When the optional lines appear they push the later lines down
     * inside the fixed-height panel.
     */
    private void renderCyclePanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        this.drawPanel(guiGraphics, x, y, width, height, Component.literal("Cycle Status"));
        CycleViewState cycleViewState = this.screenData.cycleViewState();
        int lineY = y + 22;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Status", cycleViewState.status().name());
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Rerolls", formatRerollOdds(cycleViewState.rerollsUsed()));
        // The rerolls-per-tick line appears only when the cycle reports a dynamic rate.
        if (this.showsDynamicRerollsPerTick(cycleViewState)) {
            lineY += 16;
            this.drawLabelValue(guiGraphics, x, lineY, width, "Rerolls/tick", formatRerollsPerTick(cycleViewState));
        }
        // Match progress appears only when at least one of the score, field or condition totals is
        // positive.
        if (this.hasNearestMatchDetails(cycleViewState)) {
            lineY += 16;
            this.drawLabelValue(guiGraphics, x, lineY, width, "Score", formatScoreProgress(cycleViewState.nearestMatch().matchedScore(), cycleViewState.nearestMatch().totalScore()));
            lineY += 16;
            this.drawLabelValue(guiGraphics, x, lineY, width, "Fields", formatCountProgress(cycleViewState.nearestMatch().matchedFields(), cycleViewState.nearestMatch().totalFields()));
            lineY += 16;
            this.drawLabelValue(guiGraphics, x, lineY, width, "Conditions", formatCountProgress(cycleViewState.nearestMatch().matchedConditions(), cycleViewState.nearestMatch().totalConditions()));
        }
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Elapsed", CycleElapsedFormatter.formatTicks(cycleViewState.elapsedTicks()));
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Tick Delay", cycleViewState.tickDelay() + "t");
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Max Time", CycleElapsedFormatter.formatTicks(cycleViewState.maxDurationTicks()));
        // Leaves a wider 20px gap before the stop section.
        lineY += 20;
        CycleViewState.CycleStopState stopState = cycleViewState.lastStop();
        if (stopState != null) {
            guiGraphics.text(this.font, Component.literal("Stop Reason"), x + 10, lineY, TEXT_ACCENT, false);
            lineY += 12;
            guiGraphics.textWithWordWrap(this.font,
                    Component.literal(stopState.uiMessage()),
                    x + 10,
                    lineY,
                    width - 20,
                    TEXT_PRIMARY);
            // Moves down a fixed 28px however many lines the wrapped message takes.
            lineY += 28;
            // The match source and row are shown only when the stop carries a match.
            if (stopState.match() != null) {
                String matchSource = stopState.match().lockedOffer() ? "Locked Preview" : "Visible Offer";
                this.drawLabelValue(guiGraphics, x, lineY, width, "Match", matchSource);
                lineY += 16;
                this.drawLabelValue(guiGraphics, x, lineY, width, "Matched Row", "#" + stopState.match().userFacingTradeRow());
            }
        }
    }

    private void renderVillagerPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        this.drawPanel(guiGraphics, x, y, width, height, Component.literal("Villager"));
        VillagerTarget villager = this.screenData.tradeViewState().villager();
        int lineY = y + 22;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Entity Id", String.valueOf(villager.entityId()));
        lineY += 16;
        // Shows the first 8 characters of the UUID's text form, which is its first
        // hyphen-delimited group.
        this.drawLabelValue(guiGraphics, x, lineY, width, "UUID", villager.villagerUuid().toString().substring(0, 8) + "...");
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Dimension", villager.worldPosition().dimensionId());
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Position", villager.worldPosition().x() + ", " + villager.worldPosition().y() + ", " + villager.worldPosition().z());
    }

    private void renderPoiPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height) {
        this.drawPanel(guiGraphics, x, y, width, height, Component.literal("POI Debug"));
        PoiDebugState poiDebugState = this.screenData.poiDebugState();
        int lineY = y + 22;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Job Site", poiDebugState.hasValidJobSite() ? "Valid" : "Missing");
        lineY += 16;
        this.drawLabelValue(guiGraphics, x, lineY, width, "Workstation Match", poiDebugState.workstationMatchesProfession() ? "Yes" : "No");
        lineY += 16;
        guiGraphics.text(this.font, Component.literal("Owner: " + poiDebugState.workstationOwnerDescription()), x + 10, lineY, TEXT_PRIMARY, false);
        lineY += 12;
        guiGraphics.text(this.font, Component.literal("Bed: " + poiDebugState.linkedBedDescription()), x + 10, lineY, TEXT_PRIMARY, false);
        lineY += 12;
        guiGraphics.text(this.font, Component.literal("Restock: " + poiDebugState.restockFailureReason()), x + 10, lineY, TEXT_PRIMARY, false);
        lineY += 12;
        guiGraphics.text(this.font, Component.literal("Actions: " + poiDebugState.availableActions()), x + 10, lineY, TEXT_MUTED, false);
    }

    /**
     * Fills first, then draws the outline and the title, so both stay visible over the background.
     */
    private void drawPanel(GuiGraphicsExtractor guiGraphics, int x, int y, int width, int height, Component title) {
        guiGraphics.fill(x, y, x + width, y + height, PANEL_BACKGROUND);
        guiGraphics.outline(x, y, width, height, PANEL_BORDER);
        guiGraphics.text(this.font, title, x + 10, y + 8, TEXT_PRIMARY, false);
    }

    /**
     * minecraft is checked as well because it is null until the screen has been initialised.
     */
    private void openTradeBrowser() {
        if (this.minecraft == null || this.packetSender == null) {
            return;
        }
        VillageTradeBrowserClientController.open(this.minecraft, this.packetSender);
    }

    /**
     * The value is right-aligned by measuring its width with the font, so it ends 10px from the
     * panel edge while the label starts 10px in.
     */
    private void drawLabelValue(GuiGraphicsExtractor guiGraphics, int x, int y, int width, String label, String value) {
        guiGraphics.text(this.font, Component.literal(label), x + 10, y, TEXT_MUTED, false);
        guiGraphics.text(this.font, Component.literal(value), x + width - 10 - this.font.width(value), y, TEXT_PRIMARY, false);
    }

    /**
     * The lines become visual-order sequences, the form the tooltip call expects. Each enchantment
     * gets its own line under a heading, and the heading is left out when there are none.
     */
    private List<FormattedCharSequence> buildOfferTooltip(OfferSnapshot offer) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.literal((offer.isLocked() ? "Locked Preview" : "Visible Trade") + "  Row #" + offer.meta().userFacingTradeRow()));
        lines.add(Component.literal("Tier " + offer.meta().userFacingTier() + " Slot " + offer.meta().userFacingSlotInTier()));
        lines.add(Component.literal("Sell: " + shortItemName(offer.sellItem().itemId()) + " x" + offer.sellItem().count()));
        lines.add(Component.literal("Buy 1: " + shortItemName(offer.firstBuyItem().itemId()) + " x" + offer.firstBuyItem().count()));
        if (!offer.secondBuyItem().empty()) {
            lines.add(Component.literal("Buy 2: " + shortItemName(offer.secondBuyItem().itemId()) + " x" + offer.secondBuyItem().count()));
        }
        lines.add(Component.literal("Base Price: " + offer.basePrice()));
        if (!offer.sellItemEnchantments().isEmpty()) {
            lines.add(Component.literal("Enchantments:"));
            for (EnchantmentSnapshot enchantment : offer.sellItemEnchantments()) {
                lines.add(Component.literal(" - " + shortItemName(enchantment.enchantmentId()) + " " + enchantment.level()));
            }
        }
        return lines.stream().map(Component::getVisualOrderText).toList();
    }

    /**
     * Drops the namespace up to the first colon, so "minecraft:emerald" becomes "emerald". An id
     * with no colon is returned unchanged.
     */
    private String shortItemName(String rawId) {
        int separator = rawId.indexOf(':');
        return separator >= 0 ? rawId.substring(separator + 1) : rawId;
    }

    /**
     * Shows 100/rerolls as a percentage; for example 8 becomes "8 (12.500%)". Zero or fewer
     * rerolls gives "n/a" and skips the division.
     */
    private String formatRerollOdds(int rerollsUsed) {
        if (rerollsUsed <= 0) {
            return "0 (n/a)";
        }

        double probabilityPercent = 100.0D / rerollsUsed;
        return rerollsUsed + " (" + String.format(Locale.ROOT, "%.3f%%", probabilityPercent) + ")";
    }

    /**
     * Treats all-zero totals as meaning there is no nearest-match data to show.
     */
    private boolean hasNearestMatchDetails(CycleViewState cycleViewState) {
        CycleViewState.NearestMatchProgress nearestMatch = cycleViewState.nearestMatch();
        return nearestMatch.totalScore() > 0.0D || nearestMatch.totalFields() > 0 || nearestMatch.totalConditions() > 0;
    }

    private boolean showsDynamicRerollsPerTick(CycleViewState cycleViewState) {
        return cycleViewState.dynamicRerollsPerTick();
    }

    /**
     * A rate of zero or less shows "Dynamic" alone, and 5 shows "Dynamic (5 last)".
     */
    private String formatRerollsPerTick(CycleViewState cycleViewState) {
        if (cycleViewState.rerollsPerTick() <= 0) {
            return "Dynamic";
        }

        return "Dynamic (" + cycleViewState.rerollsPerTick() + " last)";
    }

    /**
     * For example, 3 of 4 gives "3/4 (75.000%)". A total of zero or less gives "n/a" instead of
     * dividing by it.
     */
    private String formatScoreProgress(double matched, double total) {
        if (total <= 0.0D) {
            return formatScore(matched) + "/" + formatScore(total) + " (n/a)";
        }

        double percent = (matched / total) * 100.0D;
        return formatScore(matched) + "/" + formatScore(total) + " (" + String.format(Locale.ROOT, "%.3f%%", percent) + ")";
    }

    private String formatCountProgress(int matched, int total) {
        return matched + "/" + total;
    }

    /**
     * Values within 1e-9 of a whole number are printed as integers, so 4.0 gives "4". Other values
     * are printed with three decimals and then trimmed.
     */
    private String formatScore(double score) {
        if (Math.abs(score - Math.rint(score)) < 0.000000001D) {
            return Long.toString(Math.round(score));
        }

        String formatted = String.format(Locale.ROOT, "%.3f", score);
        int trimIndex = formatted.length();
        // Trailing zeros are removed, then a dangling dot. "2.500" becomes "2.5", and 2.0004
        // formats as "2.000", which ends up as "2".
        while (trimIndex > 0 && formatted.charAt(trimIndex - 1) == '0') {
            trimIndex--;
        }
        if (trimIndex > 0 && formatted.charAt(trimIndex - 1) == '.') {
            trimIndex--;
        }
        return formatted.substring(0, trimIndex);
    }
}
