// Plain stand-in for Minecraft's DimensionDataStorage, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data. Saved data is kept as tags by id, in memory where a disk would hold it, or,
 * given a data folder, in files "<namespace>/<path>.dat" holding {data: tag} below it; it is read
 * back from there when asked for and not loaded.
 */
public class DimensionDataStorage {
    private static final String DATA_KEY = "data";

    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<Identifier, Loaded<?>> loaded = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.dataFolder = null;
        this.registries = Objects.requireNonNull(registries, "registries");
    }

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = Objects.requireNonNull(dataFolder, "dataFolder");
        this.registries = Objects.requireNonNull(registries, "registries");
    }

    /**
     * The loaded data, else the saved data decoded with the type's codec, else a fresh instance.
     * Saved data that fails to decode is replaced by a fresh instance.
     */
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Loaded<?> existing = this.loaded.get(type.id());
        if (existing != null) {
            return (T) existing.data();
        }
        Tag savedTag = this.readSaved(type.id());
        T data = savedTag == null
                ? type.constructor().get()
                : type.codec().parse(this.ops(), savedTag).result().orElseGet(type.constructor());
        this.loaded.put(type.id(), new Loaded<>(type, data));
        return data;
    }

    /**
     * Encodes every dirty data with its type's codec and clears its dirty flag; data that fails to
     * encode or to be written stays dirty.
     */
    public void saveAndJoin() {
        this.loaded.values().forEach(this::save);
    }

    private <T extends SavedData> void save(Loaded<T> entry) {
        if (entry.data().isDirty()) {
            entry.type().codec().encodeStart(this.ops(), entry.data()).result().ifPresent(tag -> {
                if (this.writeSaved(entry.type().id(), tag)) {
                    entry.data().setDirty(false);
                }
            });
        }
    }

    /**
     * Null when nothing is saved under the id or its file cannot be read.
     */
    private Tag readSaved(Identifier id) {
        if (this.dataFolder == null) {
            return this.saved.get(id);
        }
        Path file = this.file(id);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            // No data fixing here; Minecraft upgrades the tag from its saved DataVersion.
            return NbtIo.read(file).get(DATA_KEY);
        } catch (IOException exception) {
            return null;
        }
    }

    /**
     * False when the file cannot be written.
     */
    private boolean writeSaved(Identifier id, Tag tag) {
        if (this.dataFolder == null) {
            this.saved.put(id, tag);
            return true;
        }
        // No DataVersion is written here, unlike Minecraft.
        CompoundTag root = new CompoundTag();
        root.put(DATA_KEY, tag);
        try {
            NbtIo.write(root, this.file(id));
            return true;
        } catch (IOException exception) {
            return false;
        }
    }

    private Path file(Identifier id) {
        return this.dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    private DynamicOps<Tag> ops() {
        return this.registries.createSerializationContext(NbtOps.INSTANCE);
    }

    private record Loaded<T extends SavedData>(SavedDataType<T> type, T data) {
    }
}
