// Plain stand-in for Minecraft's Merchant, which is not served here.
package net.minecraft.world.item.trading;

import net.minecraft.world.entity.player.Player;

/**
 * Anything a player can trade with.
 */
public interface Merchant {
    MerchantOffers getOffers();

    void setTradingPlayer(Player player);
}
