package art.arcane.pepsied.villagerordinance.platform;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Holds the loader bridge that each entry point installs first, so shared code can ask the
 * platform for what differs between loaders.
 */
public final class PlatformServices {
    /**
     * volatile, so a bridge installed on one thread is seen by the threads that read it later.
     */
    private static volatile PlatformBridge bridge;

    private PlatformServices() {
    }

    public static void installPlatformBridge(PlatformBridge platformBridge) {
        // A later install replaces the earlier bridge.
        bridge = Objects.requireNonNull(platformBridge, "platformBridge");
    }

    public static String platformName() {
        return bridge().platformName();
    }

    public static Path configDirectory() {
        return bridge().configDirectory();
    }

    private static PlatformBridge bridge() {
        // Read once into a local, so the null check and the return see the same bridge.
        PlatformBridge installed = bridge;
        if (installed == null) {
            throw new IllegalStateException("Platform bridge not installed");
        }
        return installed;
    }

    public interface PlatformBridge {
        String platformName();

        Path configDirectory();
    }
}
