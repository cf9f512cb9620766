// Plain stand-in for Minecraft's MerchantScreen, which is not served here.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trade screen: seven offer rows from scrollOff on, a row button each (clicking one selects
 * that offer), and a scroller beside them once there are more than seven offers. Each shown row
 * draws its costs and result.
 */
public class MerchantScreen extends AbstractContainerScreen<MerchantMenu> {
    private static final int ROW_COUNT = 7;
    private static final int ROW_X = 5;
    private static final int ROW_Y = 18;
    private static final int ROW_WIDTH = 88;
    private static final int ROW_HEIGHT = 20;
    private static final int SCROLLER_X = 94;
    private static final int SCROLLER_WIDTH = 6;
    private static final int SCROLLER_HEIGHT = 139;
    private static final int SCROLLER_THUMB_HEIGHT = 27;

    private final Button[] tradeOfferButtons = new Button[ROW_COUNT];
    private int shopItem;
    private int scrollOff;
    private boolean isDragging;

    public MerchantScreen(MerchantMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.imageWidth = 276;
    }

    @Override
    protected void init() {
        super.init();
        for (int row = 0; row < ROW_COUNT; row++) {
            int rowIndex = row;
            this.tradeOfferButtons[row] = this.addRenderableWidget(Button.builder(Component.empty(), button -> this.selectOffer(rowIndex))
                    .bounds(this.leftPos + ROW_X, this.topPos + ROW_Y + row * ROW_HEIGHT, ROW_WIDTH, ROW_HEIGHT)
                    .build());
        }
    }

    /**
     * Only records the pick and hints the menu; the game's screen also moves the cost items into
     * the trade slots and sends the chosen index to the server.
     */
    private void selectOffer(int row) {
        this.shopItem = row + this.scrollOff;
        this.menu.setSelectionHint(this.shopItem);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws just the stacks in each row; the game's screen also hides row buttons past the
        // last offer and draws out-of-stock marks and the villager's level bar.
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        MerchantOffers offers = this.menu.getOffers();
        for (int index = this.scrollOff; index < offers.size() && index < this.scrollOff + ROW_COUNT; index++) {
            MerchantOffer offer = offers.get(index);
            int rowY = this.topPos + ROW_Y + (index - this.scrollOff) * ROW_HEIGHT + 2;
            guiGraphics.item(offer.getCostA(), this.leftPos + ROW_X + 1, rowY);
            if (!offer.getCostB().isEmpty()) {
                guiGraphics.item(offer.getCostB(), this.leftPos + ROW_X + 31, rowY);
            }
            guiGraphics.item(offer.getResult(), this.leftPos + ROW_X + 63, rowY);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        int maxScroll = this.menu.getOffers().size() - ROW_COUNT;
        if (maxScroll > 0) {
            this.scrollOff = Math.max(0, Math.min(this.scrollOff - (int) verticalAmount, maxScroll));
        }
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        int maxScroll = this.menu.getOffers().size() - ROW_COUNT;
        if (!this.isDragging || maxScroll <= 0) {
            return super.mouseDragged(event, dragX, dragY);
        }
        float relative = (float) (event.y() - (this.topPos + ROW_Y) - SCROLLER_THUMB_HEIGHT / 2.0F) / (SCROLLER_HEIGHT - SCROLLER_THUMB_HEIGHT);
        this.scrollOff = Math.max(0, Math.min(Math.round(relative * maxScroll), maxScroll));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        this.isDragging = false;
        if (this.menu.getOffers().size() > ROW_COUNT
                && event.x() > this.leftPos + SCROLLER_X
                && event.x() < this.leftPos + SCROLLER_X + SCROLLER_WIDTH
                && event.y() > this.topPos + ROW_Y
                && event.y() <= this.topPos + ROW_Y + SCROLLER_HEIGHT) {
            this.isDragging = true;
        }
        return super.mouseClicked(event, doubleClick);
    }
}
