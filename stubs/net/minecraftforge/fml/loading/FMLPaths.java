// Plain stand-in for FML's FMLPaths, which is not served here.
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relativePath;

    FMLPaths(String relativePath) {
        this.relativePath = relativePath;
    }

    // Resolved against the game directory, which is the working directory.
    public Path get() {
        return Path.of(relativePath).toAbsolutePath();
    }
}
