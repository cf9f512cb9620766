// Plain stand-in for Fabric Loader's FabricLoader, which is not served here.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    // The game runs in the working directory, and the loader keeps configs in its config folder.
    public Path getConfigDir() {
        return Path.of("config").toAbsolutePath();
    }
}
