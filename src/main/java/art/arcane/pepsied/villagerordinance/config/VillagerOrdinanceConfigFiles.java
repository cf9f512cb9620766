package art.arcane.pepsied.villagerordinance.config;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.IncompatibleIntermediaryLevelException;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.ParsingMode;
import com.electronwill.nightconfig.core.io.WritingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * Reads and writes the client and server TOML files in the platform's config directory. The
 * gameplay rules live in the server file. Keys the schemas do not know, such as the condition
 * profiles kept in the client file, are left in place when a file is written.
 */
public final class VillagerOrdinanceConfigFiles {
    /**
     * These hold method references only. The schema, defaults and installer are looked up on each
     * use, not when this class loads.
     */
    private static final ConfigFile<ClientConfigModel> CLIENT = new ConfigFile<>(
            "villager_ordinance-client.toml",
            VillagerOrdinanceConfigSchemas::client,
            ClientConfigModel::defaults,
            ClientConfigModel::sanitized,
            VillagerOrdinanceConfigState::installClientConfig
    );
    private static final ConfigFile<ServerConfigModel> SERVER = new ConfigFile<>(
            "villager_ordinance-server.toml",
            VillagerOrdinanceConfigSchemas::server,
            ServerConfigModel::defaults,
            ServerConfigModel::sanitized,
            VillagerOrdinanceConfigState::installServerConfig
    );

    private VillagerOrdinanceConfigFiles() {
    }

    /**
     * Resolved anew on each call from the platform's config directory.
     */
    public static Path clientConfigPath() {
        return CLIENT.path();
    }

    public static void loadClientConfig() {
        CLIENT.load();
    }

    public static void loadServerConfig() {
        SERVER.load();
    }

    /**
     * Writes the sanitized model and puts it in force. Returns what was written; throws
     * IllegalStateException when the file cannot be written.
     */
    public static ClientConfigModel saveClientConfig(ClientConfigModel config) {
        return CLIENT.save(config);
    }

    public static ServerConfigModel saveServerConfig(ServerConfigModel config) {
        return SERVER.save(config);
    }

    // Called every client tick: rereads the client file once its modification time changes.
    public static void hotReloadClientConfigIfNeeded() {
        CLIENT.hotReloadIfNeeded();
    }

    // Called every server tick: rereads the server file once its modification time changes.
    public static void hotReloadServerConfigIfNeeded() {
        SERVER.hotReloadIfNeeded();
    }

    /**
     * One config file. The client render thread and the integrated server thread both reach the
     * server file, so every file operation holds this object's lock.
     */
    private static final class ConfigFile<C> {
        private final String fileName;
        private final Supplier<ConfigSchema<C>> schema;
        private final Supplier<C> defaults;
        private final UnaryOperator<C> sanitizer;
        private final Consumer<C> installer;
        /**
         * The path and modification time last read or written. Hot reload compares against them,
         * so the mod's own writes do not trigger a reread.
         */
        private Path knownPath;
        private FileTime knownModified;

        private ConfigFile(String fileName, Supplier<ConfigSchema<C>> schema, Supplier<C> defaults,
                           UnaryOperator<C> sanitizer, Consumer<C> installer) {
            this.fileName = fileName;
            this.schema = schema;
            this.defaults = defaults;
            this.sanitizer = sanitizer;
            this.installer = installer;
        }

        private Path path() {
            return PlatformServices.configDirectory().resolve(fileName);
        }

        // A missing file is written with the defaults.
        private synchronized void load() {
            Path path = path();
            if (Files.exists(path)) {
                read(path);
                return;
            }
            // Defaults are sanitized too, so what is written and installed is always a sanitized
            // model.
            C config = sanitizer.apply(defaults.get());
            try {
                write(path, config);
            } catch (IllegalStateException exception) {
                VillagerOrdinance.LOGGER.warn("Could not write the default config to {}", path, exception);
            }
            installer.accept(config);
        }

        private synchronized void hotReloadIfNeeded() {
            Path path = path();
            FileTime modified = modifiedTime(path);
            // A missing file (null time) never triggers a read, and the config in force stays. A
            // changed path forces a read even when the times match.
            if (modified != null && !(path.equals(knownPath) && modified.equals(knownModified))) {
                read(path);
            }
        }

        private synchronized C save(C config) {
            // Unlike load(), a write failure propagates before install, so a failed save leaves
            // the previous config in force.
            C sanitized = sanitizer.apply(config);
            write(path(), sanitized);
            installer.accept(sanitized);
            return sanitized;
        }

        /**
         * Installs the file's values over the defaults. A value that does not parse keeps its
         * default with a warning; a file missing keys, or holding bad or out-of-range values, is
         * rewritten in full. A file that is not valid TOML leaves the config in force as it was.
         */
        private void read(Path path) {
            CommentedConfig file;
            try {
                file = parse(path);
            } catch (ParsingException exception) {
                // The broken file is remembered, so it is not reparsed every tick. Saving it again
                // changes its time and retries the read.
                VillagerOrdinance.LOGGER.warn("Keeping the current config: {} is not valid TOML", path, exception);
                remember(path);
                return;
            }

            // The read starts from the defaults, not the current config. A key deleted from the
            // file therefore reverts to its default.
            C config = defaults.get();
            boolean complete = true;
            for (ConfigEntrySpec<C> entry : schema.get().entries()) {
                Object value = file.get(entry.keyPath());
                if (value == null) {
                    complete = false;
                    continue;
                }
                try {
                    // Values pass through String.valueOf, so an entry parses the same text whether
                    // it comes from the file or from a draft.
                    config = entry.withRawValue(config, String.valueOf(value));
                } catch (IllegalArgumentException exception) {
                    VillagerOrdinance.LOGGER.warn("Using the default in {}: {}", path, exception.getMessage());
                    complete = false;
                }
            }

            C sanitized = sanitizer.apply(config);
            // This relies on record equality. An unchanged, complete file is only remembered and
            // never rewritten.
            if (complete && sanitized.equals(config)) {
                remember(path);
            } else {
                try {
                    write(path, sanitized);
                } catch (IllegalStateException exception) {
                    VillagerOrdinance.LOGGER.warn("Could not rewrite {}", path, exception);
                    // Remembered even on failure, so hot reload does not retry the rewrite every
                    // tick.
                    remember(path);
                }
            }
            installer.accept(sanitized);
        }

        private void write(Path path, C config) {
            try {
                Files.createDirectories(path.getParent());
                CommentedConfig file;
                try {
                    // The existing file is reread so that keys the schema does not know survive. A
                    // missing file reads as empty; a file that is not valid TOML is replaced
                    // outright, losing its other keys.
                    file = parse(path);
                } catch (ParsingException exception) {
                    file = TomlFormat.newConfig(LinkedHashMap::new);
                }
                for (ConfigEntrySpec<C> entry : schema.get().entries()) {
                    file.set(entry.keyPath(), entry.fileValue(config));
                    if (!entry.tooltipLines().isEmpty()) {
                        // Each tooltip line gets a leading space and its own comment line; entries
                        // without tooltips get no comment.
                        file.setComment(entry.keyPath(), " " + String.join("\n ", entry.tooltipLines()));
                    }
                }
                // The new content replaces the old file in one step rather than being written over
                // it in place.
                new TomlWriter().write(file, path, WritingMode.REPLACE_ATOMIC);
            } catch (IOException | WritingException | IncompatibleIntermediaryLevelException exception) {
                throw new IllegalStateException("Could not write " + path, exception);
            }
            // Remembered only after a successful write, so the mod's own write is not taken for an
            // outside edit.
            remember(path);
        }

        private static CommentedConfig parse(Path path) {
            CommentedConfig file = TomlFormat.newConfig(LinkedHashMap::new);
            // READ_NOTHING turns a missing file into an empty config instead of an exception.
            new TomlParser().parse(path, file, ParsingMode.REPLACE, FileNotFoundAction.READ_NOTHING);
            return file;
        }

        private void remember(Path path) {
            knownPath = path;
            knownModified = modifiedTime(path);
        }

        private static FileTime modifiedTime(Path path) {
            try {
                return Files.getLastModifiedTime(path);
            } catch (NoSuchFileException exception) {
                return null;
            } catch (IOException exception) {
                throw new IllegalStateException("Could not read the modification time of " + path, exception);
            }
        }
    }
}
