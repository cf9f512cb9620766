// Plain stand-in for Minecraft's ClientSideMerchant, which is not served here.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * The merchant behind a trading menu on the client: it only holds the offers the server sent.
 */
public class ClientSideMerchant implements Merchant {
    private final MerchantOffers offers = new MerchantOffers();
    private Player tradingPlayer;

    public ClientSideMerchant(Player source) {
        this.tradingPlayer = source;
    }

    @Override
    public MerchantOffers getOffers() {
        return this.offers;
    }

    @Override
    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }
}
