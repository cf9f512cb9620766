/*
 * Registers the picked villager item in the item registry under the villager_ordinance namespace.
 * It then passes the registered instance to VillagerOrdinanceItems so shared code can reach it.
 * register is meant to run during initialization, before the common init.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.item.PickedVillagerItem;
import art.arcane.pepsied.villagerordinance.item.VillagerOrdinanceItems;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;

public final class VillagerOrdinanceFabricItems {
	private VillagerOrdinanceFabricItems() {
	}

	public static void register() {
		Identifier itemId = id("picked_villager");
		// The item's properties carry a ResourceKey built from the same id it is registered under,
		// so the two stay in step.
		Item pickedVillagerItem = Registry.register(
			BuiltInRegistries.ITEM,
			itemId,
			new PickedVillagerItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, itemId)))
		);
		VillagerOrdinanceItems.registerPickedVillagerItem(pickedVillagerItem);
	}

	private static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("villager_ordinance", path);
	}
}
