package art.arcane.pepsied.villagerordinance;

import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common start shared by both loaders. Each entry point installs its platform bridge and loads the
 * server config before calling init.
 */
public final class VillagerOrdinance {
    public static final String MOD_ID = "villager_ordinance";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static boolean initialized;

    private VillagerOrdinance() {
    }

    // Both loaders call this once; a repeated call does nothing.
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        // The flag is set under the lock before anything else, so a second caller, even on another
        // thread, returns at once.
        initialized = true;
        LOGGER.info("Villager Ordinance initialising on {}", PlatformServices.platformName());
    }
}
