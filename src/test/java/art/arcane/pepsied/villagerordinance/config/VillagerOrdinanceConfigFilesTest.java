/*
 * Exercises reading, writing and hot-reloading the server and client TOML config files, with the
 * platform bridge pointed at a temporary directory. Loading a missing file writes the defaults,
 * and saving sanitizes a model and installs it in VillagerOrdinanceConfigState. Hot reload
 * reinstalls the server file only when its modification time has moved on. Values that fail to
 * read fall back to defaults and the file is rewritten, while a file that does not parse as TOML
 * leaves both the config in force and the file untouched.
 */
package art.arcane.pepsied.villagerordinance.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerOrdinanceConfigFilesTest {
    @TempDir
    Path configDir;

    private Path serverFile;
    private Path clientFile;

    /**
     * The config state is static and outlives a single test, so each test starts from freshly
     * installed defaults and its own empty temporary directory.
     */
    @BeforeEach
    void installTestPlatform() {
        PlatformServices.installPlatformBridge(new PlatformServices.PlatformBridge() {
            @Override
            public String platformName() {
                return "test";
            }

            @Override
            public Path configDirectory() {
                return configDir;
            }
        });
        // The server file's name is written out here, while the client file's path is taken from
        // VillagerOrdinanceConfigFiles itself.
        serverFile = configDir.resolve("villager_ordinance-server.toml");
        clientFile = VillagerOrdinanceConfigFiles.clientConfigPath();
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
        VillagerOrdinanceConfigState.installClientConfig(ClientConfigModel.defaults());
    }

    @Test
    void missingFilesAreWrittenWithTheDefaults() throws IOException {
        // Neither file exists yet, so both loads write their defaults to disk, where the text
        // checks below find them.
        VillagerOrdinanceConfigFiles.loadServerConfig();
        VillagerOrdinanceConfigFiles.loadClientConfig();

        String server = Files.readString(serverFile);
        assertTrue(server.contains("zombie_villager_spawn_chance = 0.05"), server);
        assertTrue(server.contains("zombie_siege_night_chance_percent = 10"), server);
        assertTrue(Files.readString(clientFile).contains("panel_placement = \"RIGHT\""));
        assertEquals(ServerConfigModel.defaults(), VillagerOrdinanceConfigState.server());
    }

    @Test
    void savedFilesLoadBackAndKeepKeysOutsideTheSchema() throws IOException {
        // A key the schema does not know is put in the client file before saving, to show that a
        // save keeps it.
        Files.writeString(clientFile, "condition_profile_0_name = \"Mending\"\n");
        ServerConfigModel server = VillagerOrdinanceConfigFiles.saveServerConfig(VillagerOrdinanceConfigSchemas.server().applyDraft(
                ServerConfigModel.defaults(),
                Map.of("gameplay.villagers.zombie_spawns.zombie_villager_spawn_chance", "0.25",
                        "iron_golem_spawns_disabled", "true",
                        "gameplay.trades.restock_demand_reset_mode", "CLEAR_POSITIVE_ONLY")));
        ClientConfigModel.VillageTradeMenuConfig menu = ClientConfigModel.defaults().villageTradeMenu();
        ClientConfigModel client = VillagerOrdinanceConfigFiles.saveClientConfig(ClientConfigModel.defaults()
                .withVillageTradeMenu(menu.withSortMode(VillageTradeBrowserSortMode.LEVEL).withBrowseRadiusBlocks(500)));

        // Saving sanitizes and puts the saved model in force.
        assertEquals(256, client.villageTradeMenu().browseRadiusBlocks());
        assertEquals(client, VillagerOrdinanceConfigState.client());
        assertEquals(0.25D, VillagerOrdinanceConfigState.gameplay().villagers().zombieSpawns().zombieVillagerSpawnChance());

        // Putting the defaults back in memory first means the equal models after loading can only
        // have come from the files.
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
        VillagerOrdinanceConfigState.installClientConfig(ClientConfigModel.defaults());
        VillagerOrdinanceConfigFiles.loadServerConfig();
        VillagerOrdinanceConfigFiles.loadClientConfig();
        assertEquals(server, VillagerOrdinanceConfigState.server());
        assertEquals(client, VillagerOrdinanceConfigState.client());
        assertTrue(Files.readString(clientFile).contains("condition_profile_0_name = \"Mending\""));
    }

    @Test
    void hotReloadInstallsAnEditedFileOnlyOnce() throws IOException {
        // The file is loaded once before the edit, so the later hot reload sees a newer file than
        // the one already read.
        VillagerOrdinanceConfigFiles.loadServerConfig();
        edit(serverFile, "zombie_siege_night_chance_percent = 10", "zombie_siege_night_chance_percent = 40");

        VillagerOrdinanceConfigFiles.hotReloadServerConfigIfNeeded();
        assertEquals(40, VillagerOrdinanceConfigState.server().zombieSiegeNightChancePercent());

        // An unchanged file is not read again.
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
        VillagerOrdinanceConfigFiles.hotReloadServerConfigIfNeeded();
        // Had the file been read again, the value would be 40 rather than the default 10.
        assertEquals(10, VillagerOrdinanceConfigState.server().zombieSiegeNightChancePercent());
    }

    @Test
    void badValuesFallBackToDefaultsAndTheFileIsRewritten() throws IOException {
        // The file holds a string where a number belongs, a lower-case sort mode and a column
        // count of zero, and it gives no panel placement.
        Files.writeString(clientFile, """
                [village_trade_menu]
                browse_radius_blocks = "far"
                sort_mode = "level"
                [village_trade_menu.layout]
                grid_columns = 0
                """);

        VillagerOrdinanceConfigFiles.loadClientConfig();

        ClientConfigModel.VillageTradeMenuConfig menu = VillagerOrdinanceConfigState.client().villageTradeMenu();
        // The unreadable radius falls back to the default 64, the sort mode is read regardless of
        // case, and 0 columns is raised to 1. The rewritten file spells out each value and gains
        // the missing panel_placement key.
        assertEquals(64, menu.browseRadiusBlocks());
        assertEquals(VillageTradeBrowserSortMode.LEVEL, menu.sortMode());
        assertEquals(1, menu.layout().gridColumns());
        String rewritten = Files.readString(clientFile);
        assertTrue(rewritten.contains("browse_radius_blocks = 64") && rewritten.contains("grid_columns = 1")
                && rewritten.contains("sort_mode = \"LEVEL\"") && rewritten.contains("panel_placement"), rewritten);
    }

    @Test
    void aFileThatIsNotTomlKeepsTheConfigInForceAndIsLeftAlone() throws IOException {
        VillagerOrdinanceConfigFiles.saveServerConfig(VillagerOrdinanceConfigSchemas.server()
                .applyDraft(ServerConfigModel.defaults(), Map.of("zombie_siege_night_chance_percent", "40")));
        // "= = 3" is not valid TOML, so the hot reload cannot read the file.
        edit(serverFile, "zombie_siege_night_chance_percent = 40", "zombie_siege_night_chance_percent = = 3");

        VillagerOrdinanceConfigFiles.hotReloadServerConfigIfNeeded();

        // The 40 saved earlier stays in force, and the broken text is still on disk.
        assertEquals(40, VillagerOrdinanceConfigState.server().zombieSiegeNightChancePercent());
        assertTrue(Files.readString(serverFile).contains("= = 3"));
    }

    // Moves the modification time on, as an editor saving later would.
    private static void edit(Path file, String from, String to) throws IOException {
        // Asserting the old text first makes a replacement that matches nothing fail here, instead
        // of silently leaving the file unchanged.
        String text = Files.readString(file);
        assertTrue(text.contains(from), text);
        FileTime modified = Files.getLastModifiedTime(file);
        Files.writeString(file, text.replace(from, to));
        // Setting the time two seconds past the old one keeps the new modification time distinct
        // even where the file system stores times coarsely.
        Files.setLastModifiedTime(file, FileTime.fromMillis(modified.toMillis() + 2000L));
    }
}
