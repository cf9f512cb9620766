// Plain stand-in for Minecraft's MerchantContainer, which is not served here.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.trading.Merchant;

/**
 * The two payment slots and the result slot of a trading menu, and which offer is selected.
 */
public class MerchantContainer extends SimpleContainer {
    private int selectionHint;

    public MerchantContainer(Merchant merchant) {
        super(3);
    }

    public void setSelectionHint(int selectionHint) {
        this.selectionHint = selectionHint;
    }
}
