// Plain stand-in for Fabric Loader's FabricLoader, which is not served here.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    // The game runs in the working directory, and the loader keeps configs in its config folder.
    public Path getConfigDir() {
        return this.gameDir.resolve("config");
    }

    /**
     * Host side: where the game runs, the working directory unless the host sets another.
     */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }
}
