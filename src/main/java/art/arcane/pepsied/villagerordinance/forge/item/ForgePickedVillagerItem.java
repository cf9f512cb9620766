package art.arcane.pepsied.villagerordinance.forge.item;

import art.arcane.pepsied.villagerordinance.item.PickedVillagerItem;

import net.minecraft.world.item.Item;

/**
 * The picked villager item as registered on Forge; placing, naming and stacking are the shared
 * item's, and its model is drawn by the special model renderer the client mixin registers.
 */
public final class ForgePickedVillagerItem extends PickedVillagerItem {
    /**
     * Overrides nothing; the properties go unchanged to the shared item.
     */
    public ForgePickedVillagerItem(Item.Properties properties) {
        super(properties);
    }
}
