package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConditionEditorPersistenceTest {
    @TempDir
    Path configDirectory;

    @BeforeEach
    void installConfigDirectory() {
        PlatformServices.installPlatformBridge(new PlatformServices.PlatformBridge() {
            @Override
            public String platformName() {
                return "test";
            }

            @Override
            public Path configDirectory() {
                return configDirectory;
            }
        });
    }

    @Test
    void profilesAndPanelChoicesAreSavedIntoTheClientFileAndLoadedBack() throws IOException {
        Path file = VillagerOrdinanceConfigFiles.clientConfigPath();
        Files.writeString(file, "panelPlacement = \"LEFT\"\n");
        assertEquals("Default", ConditionEditorPersistence.currentProfileName());
        assertTrue(ConditionEditorPersistence.currentPoiDebugPanelVisible(true));

        ConditionProfileCollection profiles = ConditionProfileCollection.defaults();
        int farm = profiles.addProfile("Farm \"B\"", ConditionTextTest.sampleModel());
        profiles.setActiveProfileIndex(farm);
        ConditionEditorPersistence.saveProfiles(profiles);
        ConditionEditorPersistence.savePanelVisibility(false, true);
        ConditionEditorPersistence.savePoiDebugPanelVisibility(false);

        ConditionProfileCollection loaded = ConditionEditorPersistence.currentProfiles();
        assertEquals(2, loaded.profileCount());
        assertEquals(1, loaded.activeProfileIndex());
        assertEquals("Farm \"B\"", ConditionEditorPersistence.currentProfileName());
        assertEquals(ConditionEditorStateCodec.serialize(ConditionTextTest.sampleModel()),
                ConditionEditorStateCodec.serialize(ConditionEditorPersistence.currentModel()));
        assertFalse(ConditionEditorPersistence.currentVillagerInfoPanelVisible(true));
        assertFalse(ConditionEditorPersistence.currentPoiDebugPanelVisible(true));

        // The settings stay, and the profile lines in the file are what the clipboard import reads.
        String text = Files.readString(file);
        assertTrue(text.contains("panelPlacement = \"LEFT\""), text);
        String farmLines = text.lines().filter(line -> line.startsWith("condition_profile_1_")).reduce("", (a, b) -> a + b + "\n");
        ConditionProfileClipboardCodec.ImportedProfile imported = ConditionProfileClipboardCodec.importProfileData(farmLines);
        assertEquals("Farm \"B\"", imported.embeddedName());
        assertEquals(ConditionEditorStateCodec.serialize(ConditionTextTest.sampleModel()), ConditionEditorStateCodec.serialize(imported.model()));
    }

    @Test
    void undecodableProfilesAreSkippedAndDeletedOnesLeaveTheFile() throws IOException {
        Path file = VillagerOrdinanceConfigFiles.clientConfigPath();
        String good = ConditionEditorStateCodec.serialize(ConditionTextTest.sampleModel());
        Files.writeString(file, """
                condition_profile_0_name = "Broken"
                condition_profile_0_data = "!!"
                condition_profile_4_name = "Kept"
                condition_profile_4_data = "%s"
                condition_profile_active = 4
                """.formatted(good));

        ConditionProfileCollection loaded = ConditionEditorPersistence.currentProfiles();
        assertEquals(1, loaded.profileCount());
        assertEquals("Kept", loaded.activeProfileName());

        ConditionEditorPersistence.saveProfiles(ConditionProfileCollection.defaults());
        String text = Files.readString(file);
        assertFalse(text.contains("Kept"), text);
        assertEquals("Default", ConditionEditorPersistence.currentProfileName());
    }
}
