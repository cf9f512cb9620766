// Plain stand-in for FML's FMLPaths, which is not served here.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();

    private final String relativePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    // Resolved against the game directory, the working directory unless the host sets another.
    public Path get() {
        return gameDir.resolve(relativePath);
    }

    /**
     * Host side: where the game runs.
     */
    public static void setGameDir(Path directory) {
        gameDir = directory.toAbsolutePath();
    }
}
