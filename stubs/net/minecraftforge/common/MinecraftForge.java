// Plain stand-in for Forge's MinecraftForge, which is not served here.
package net.minecraftforge.common;

import java.util.Objects;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class MinecraftForge {
    /**
     * Where the game's events are posted.
     */
    public static final BusGroup EVENT_BUS = new BusGroup("forge");

    private static Function<Screen, Screen> configScreenFactory;

    private MinecraftForge() {
    }

    /**
     * The factory makes the mod's config screen over the given parent screen.
     */
    public static void registerConfigScreen(Function<Screen, Screen> factory) {
        configScreenFactory = Objects.requireNonNull(factory, "factory");
    }

    /**
     * Host side: what the mod list's config button opens; null when none was registered.
     */
    public static Function<Screen, Screen> configScreenFactory() {
        return configScreenFactory;
    }
}
