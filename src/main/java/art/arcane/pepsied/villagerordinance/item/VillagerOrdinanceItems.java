/*
 * Holds the registered picked-villager item for static access. registerPickedVillagerItem must run
 * first, because pickedVillager throws until a non-null item has been stored.
 */
package art.arcane.pepsied.villagerordinance.item;

import java.util.Objects;

import net.minecraft.world.item.Item;

public final class VillagerOrdinanceItems {
    private static Item pickedVillagerItem;

    private VillagerOrdinanceItems() {
    }

    public static void registerPickedVillagerItem(Item item) {
        pickedVillagerItem = Objects.requireNonNull(item, "item");
    }

    public static Item pickedVillager() {
        if (pickedVillagerItem == null) {
            throw new IllegalStateException("Picked villager item has not been registered yet");
        }
        return pickedVillagerItem;
    }
}
