package art.arcane.pepsied.villagerordinance.client.condition;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the condition profiles and the info/POI panel choices in the client config file, as
 * top-level keys beside the settings: condition_profile_&lt;n&gt;_name and condition_profile_&lt;n&gt;_data
 * (the editor state codec's text) for each profile from 0, condition_profile_active for the active
 * index, and one flag per panel. The profile lines are the form the clipboard import reads. Every
 * call reads the file again, so what is returned is the caller's own copy.
 */
public final class ConditionEditorPersistence {
    private static final String PROFILE_KEY_PREFIX = "condition_profile_";
    /**
     * A profile exists only through its _data key. Its _name is optional, and a missing or
     * non-text name is passed on as null.
     */
    private static final Pattern PROFILE_DATA_KEY = Pattern.compile("condition_profile_(\\d+)_data");
    private static final String ACTIVE_PROFILE_KEY = "condition_profile_active";
    private static final String VILLAGER_INFO_PANEL_KEY = "villager_info_panel_visible";
    private static final String POI_DEBUG_PANEL_KEY = "poi_debug_panel_visible";

    private ConditionEditorPersistence() {
    }

    /**
     * Entries that do not decode are skipped with a warning; with none left, or no file, this is
     * the single default profile.
     */
    public static ConditionProfileCollection currentProfiles() {
        CommentedConfig file = readFile();
        // Sorted by file index, gaps allowed: indices 0, 2 and 5 load as collection positions 0, 1
        // and 2.
        Map<Integer, String> dataByIndex = new TreeMap<>();
        for (Map.Entry<String, Object> entry : file.valueMap().entrySet()) {
            Matcher matcher = PROFILE_DATA_KEY.matcher(entry.getKey());
            // A _data value that is not text is ignored.
            if (matcher.matches() && entry.getValue() instanceof String data) {
                try {
                    dataByIndex.put(Integer.parseInt(matcher.group(1)), data);
                } catch (NumberFormatException ignored) {
                    // An index too large for an int cannot come from this class.
                }
            }
        }

        ConditionProfileCollection profiles = ConditionProfileCollection.empty();
        // The stored active index is a file index and is mapped to the collection position. With
        // file indices 0, 2 and 5 and a stored 5, the active profile is 2. A stored index that is
        // missing, skipped or not a number leaves the first profile active.
        int activeIndex = 0;
        int storedActiveIndex = file.get(List.of(ACTIVE_PROFILE_KEY)) instanceof Number number ? number.intValue() : 0;
        for (Map.Entry<Integer, String> entry : dataByIndex.entrySet()) {
            ConditionEditorModel model;
            try {
                model = ConditionEditorStateCodec.deserialize(entry.getValue());
            } catch (IllegalArgumentException exception) {
                VillagerOrdinance.LOGGER.warn("Skipping condition profile {}: {}", entry.getKey(), exception.getMessage());
                continue;
            }
            Object name = file.get(List.of(PROFILE_KEY_PREFIX + entry.getKey() + "_name"));
            int index = profiles.addProfile(name instanceof String text ? text : null, model);
            if (entry.getKey() == storedActiveIndex) {
                activeIndex = index;
            }
        }

        if (profiles.profileCount() == 0) {
            return ConditionProfileCollection.defaults();
        }
        profiles.setActiveProfileIndex(activeIndex);
        return profiles;
    }

    /**
     * Each of these reads the file again, so calling both reads it twice.
     */
    public static ConditionEditorModel currentModel() {
        return currentProfiles().activeProfile().model();
    }

    public static String currentProfileName() {
        return currentProfiles().activeProfileName();
    }

    /**
     * Replaces every stored profile, so profiles deleted from the collection leave the file too.
     */
    public static void saveProfiles(ConditionProfileCollection profiles) {
        Objects.requireNonNull(profiles, "profiles");
        List<ConditionProfileState> profileList = profiles.profiles();
        // Serialising happens outside updateFile. A codec failure therefore reaches the caller and
        // leaves the file untouched.
        List<String> serializedModels = new ArrayList<>(profileList.size());
        for (ConditionProfileState profile : profileList) {
            serializedModels.add(ConditionEditorStateCodec.serialize(profile.model()));
        }
        int activeIndex = profiles.activeProfileIndex();
        updateFile(file -> {
            // This also removes condition_profile_active, which is written again below. The
            // profiles are renumbered 0..n-1 with no gaps.
            file.valueMap().keySet().removeIf(key -> key.startsWith(PROFILE_KEY_PREFIX));
            for (int index = 0; index < profileList.size(); index++) {
                file.set(List.of(PROFILE_KEY_PREFIX + index + "_name"), profileList.get(index).name());
                file.set(List.of(PROFILE_KEY_PREFIX + index + "_data"), serializedModels.get(index));
            }
            // After renumbering, the collection index and the file index are the same number.
            file.set(List.of(ACTIVE_PROFILE_KEY), activeIndex);
        });
    }

    public static boolean currentPoiDebugPanelVisible(boolean defaultValue) {
        return readFlag(POI_DEBUG_PANEL_KEY, defaultValue);
    }

    public static boolean currentVillagerInfoPanelVisible(boolean defaultValue) {
        return readFlag(VILLAGER_INFO_PANEL_KEY, defaultValue);
    }

    public static void savePoiDebugPanelVisibility(boolean visible) {
        updateFile(file -> file.set(List.of(POI_DEBUG_PANEL_KEY), visible));
    }

    public static void savePanelVisibility(boolean villagerInfoVisible, boolean poiDebugVisible) {
        updateFile(file -> {
            file.set(List.of(VILLAGER_INFO_PANEL_KEY), villagerInfoVisible);
            file.set(List.of(POI_DEBUG_PANEL_KEY), poiDebugVisible);
        });
    }

    private static boolean readFlag(String key, boolean defaultValue) {
        return readFile().get(List.of(key)) instanceof Boolean flag ? flag : defaultValue;
    }

    /**
     * An unreadable or missing file reads as empty, so the defaults apply; screens ask for these
     * values while opening and must still open.
     */
    private static synchronized CommentedConfig readFile() {
        // Keys keep insertion order, so a rewrite keeps the file's order.
        CommentedConfig file = TomlFormat.newConfig(LinkedHashMap::new);
        try {
            Path path = VillagerOrdinanceConfigFiles.clientConfigPath();
            // A missing file reads as nothing rather than failing.
            new TomlParser().parse(path, file, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn("Could not read the condition profiles: {}", exception.getMessage());
            // A fresh config is returned, so nothing half-parsed leaks out.
            return TomlFormat.newConfig(LinkedHashMap::new);
        }
        return file;
    }

    /**
     * Rewrites the client file with the change applied and every other key kept. A failure is
     * logged rather than thrown, so a full disk does not close the screen that saves.
     */
    private static synchronized void updateFile(Consumer<CommentedConfig> change) {
        // Both file methods hold the same class lock, so one read and one rewrite in this process
        // never interleave.
        try {
            Path path = VillagerOrdinanceConfigFiles.clientConfigPath();
            Files.createDirectories(path.getParent());
            CommentedConfig file = TomlFormat.newConfig(LinkedHashMap::new);
            // A file that fails to parse throws here, before anything is written. Such a file is
            // never overwritten by just the change.
            new TomlParser().parse(path, file, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
            change.accept(file);
            // The whole file is replaced in one step.
            new TomlWriter().write(file, path, WritingMode.REPLACE_ATOMIC);
        } catch (Exception exception) {
            VillagerOrdinance.LOGGER.warn("Could not save the condition profiles and panel choices", exception);
        }
    }
}
