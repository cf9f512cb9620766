/*
 * Registers the mod's picked-villager item through a Forge deferred registry, then hands the built
 * item to the shared item holder. register must run on the mod bus group first, because
 * PICKED_VILLAGER resolves only after registration has happened.
 */
package art.arcane.pepsied.villagerordinance.forge;

import art.arcane.pepsied.villagerordinance.forge.item.ForgePickedVillagerItem;
import art.arcane.pepsied.villagerordinance.item.VillagerOrdinanceItems;

import net.minecraft.world.item.Item;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ForgeVillagerOrdinanceItems {
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "villager_ordinance");
    /**
     * The item's properties take their id from the same registry key the item is registered under.
     */
    private static final RegistryObject<Item> PICKED_VILLAGER = ITEMS.register(
            "picked_villager",
            () -> new ForgePickedVillagerItem(new Item.Properties().setId(ITEMS.key("picked_villager")))
    );

    private ForgeVillagerOrdinanceItems() {
    }

    public static void register(BusGroup modBusGroup) {
        ITEMS.register(modBusGroup);
    }

    public static void bindCommonHandles() {
        VillagerOrdinanceItems.registerPickedVillagerItem(PICKED_VILLAGER.get());
    }
}
