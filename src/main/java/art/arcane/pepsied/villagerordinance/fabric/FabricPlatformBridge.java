/*
 * Fabric implementation of the platform bridge. It reports the loader name and returns the config
 * directory that the Fabric loader instance provides.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class FabricPlatformBridge implements PlatformServices.PlatformBridge {
    @Override
    public String platformName() {
        return "fabric";
    }

    @Override
    public Path configDirectory() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
