// Plain stand-in for Minecraft's PoiTypes, which is not served here.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * A bed and the job sites of the registered professions.
 */
public final class PoiTypes {
    public static final ResourceKey<PoiType> HOME = register("home", 1, 1);
    public static final ResourceKey<PoiType> FARMER = register("farmer", 1, 1);
    public static final ResourceKey<PoiType> LIBRARIAN = register("librarian", 1, 1);
    public static final ResourceKey<PoiType> CLERIC = register("cleric", 1, 1);

    private PoiTypes() {
    }

    private static ResourceKey<PoiType> register(String name, int maxTickets, int validRange) {
        ResourceKey<PoiType> key = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, Identifier.withDefaultNamespace(name));
        // Here the type matches no blocks, while Minecraft's PoiType also holds the block states
        // that count as this point.
        Registry.register(BuiltInRegistries.POINT_OF_INTEREST_TYPE, key, new PoiType(maxTickets, validRange));
        return key;
    }
}
