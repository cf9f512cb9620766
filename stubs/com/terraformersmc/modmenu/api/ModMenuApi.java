// Plain stand-in for Mod Menu's ModMenuApi, which is not served here.
package com.terraformersmc.modmenu.api;

/**
 * A "modmenu" entry point of fabric.mod.json: gives Mod Menu the mod's config screen.
 */
public interface ModMenuApi {
    /**
     * Mod Menu's own method has a default whose factory gives null, but this one must be
     * implemented.
     */
    ConfigScreenFactory<?> getModConfigScreenFactory();
}
