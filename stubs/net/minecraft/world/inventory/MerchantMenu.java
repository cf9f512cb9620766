// Plain stand-in for Minecraft's MerchantMenu, which is not served here.
package net.minecraft.world.inventory;

import java.util.Objects;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The trading menu a player has open with a merchant.
 */
public class MerchantMenu extends AbstractContainerMenu {
    private final Merchant trader;
    private final MerchantContainer tradeContainer;

    public MerchantMenu(int containerId, Merchant trader) {
        super(containerId);
        this.trader = Objects.requireNonNull(trader, "trader");
        this.tradeContainer = new MerchantContainer(trader);
    }

    public void setSelectionHint(int selectionHint) {
        this.tradeContainer.setSelectionHint(selectionHint);
    }

    /**
     * Closing the menu ends the merchant's trade with the player.
     */
    @Override
    public void removed(Player player) {
        // Minecraft also hands the payment slot items back to the player here; this stub does not.
        super.removed(player);
        this.trader.setTradingPlayer(null);
    }

    public MerchantOffers getOffers() {
        return this.trader.getOffers();
    }

    /**
     * The trader's offers become these; a client menu gets them from the server this way.
     */
    public void setOffers(MerchantOffers offers) {
        MerchantOffers traderOffers = this.trader.getOffers();
        traderOffers.clear();
        traderOffers.addAll(offers);
    }

    private int clientTraderLevel;
    private int clientTraderXp;
    private boolean clientShowProgressBar;

    /**
     * What the server sends with the offers for the client's progress bar.
     */
    public void setMerchantLevel(int level) {
        this.clientTraderLevel = level;
    }

    public void setXp(int xp) {
        this.clientTraderXp = xp;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.clientShowProgressBar = showProgressBar;
    }

    public int getTraderLevel() {
        return this.clientTraderLevel;
    }

    public int getTraderXp() {
        return this.clientTraderXp;
    }

    public boolean showProgressBar() {
        return this.clientShowProgressBar;
    }

    /**
     * The xp the trade lined up in the payment slots would give; the slots stay empty here.
     */
    public int getFutureTraderXp() {
        return 0;
    }
}
