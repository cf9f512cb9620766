/*
 * Forge implementation of the platform bridge. It reports the loader name and returns the config
 * directory from Forge's loading paths.
 */
package art.arcane.pepsied.villagerordinance.forge;

import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

public final class ForgePlatformBridge implements PlatformServices.PlatformBridge {
    @Override
    public String platformName() {
        return "forge";
    }

    @Override
    public Path configDirectory() {
        return FMLPaths.CONFIGDIR.get();
    }
}
