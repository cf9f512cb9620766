// Plain stand-in for Minecraft's MerchantOffers, which is not served here.
package net.minecraft.world.item.trading;

import java.util.ArrayList;

/**
 * A merchant's offers, in the order they are shown.
 */
public class MerchantOffers extends ArrayList<MerchantOffer> {
    public MerchantOffers() {
    }

    /**
     * A new list holding a copy of each offer.
     */
    public MerchantOffers copy() {
        MerchantOffers copy = new MerchantOffers();
        for (MerchantOffer offer : this) {
            copy.add(offer.copy());
        }
        return copy;
    }
}
