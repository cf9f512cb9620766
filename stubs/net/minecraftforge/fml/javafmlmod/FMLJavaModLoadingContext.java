// Plain stand-in for FML's FMLJavaModLoadingContext, which is not served here.
package net.minecraftforge.fml.javafmlmod;

import java.util.Objects;

import net.minecraftforge.eventbus.api.bus.BusGroup;

/**
 * Given by the loader to the mod's constructor, with the mod's own bus group, where the loader
 * posts registration and setup.
 */
public final class FMLJavaModLoadingContext {
    private final BusGroup modBusGroup;

    public FMLJavaModLoadingContext(BusGroup modBusGroup) {
        this.modBusGroup = Objects.requireNonNull(modBusGroup, "modBusGroup");
    }

    public BusGroup getModBusGroup() {
        return this.modBusGroup;
    }
}
