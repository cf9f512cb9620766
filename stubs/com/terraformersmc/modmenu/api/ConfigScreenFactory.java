// Plain stand-in for Mod Menu's ConfigScreenFactory, which is not served here.
package com.terraformersmc.modmenu.api;

import net.minecraft.client.gui.screens.Screen;

/**
 * Makes the config screen, which returns to the parent when closed.
 */
@FunctionalInterface
public interface ConfigScreenFactory<S extends Screen> {
    S create(Screen parent);
}
