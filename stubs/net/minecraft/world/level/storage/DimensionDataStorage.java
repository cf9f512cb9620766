// Plain stand-in for Minecraft's DimensionDataStorage, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * A level's saved data. Saved data is kept as tags by id, in memory where a disk would hold it, and
 * is read back from there when asked for and not loaded.
 */
public class DimensionDataStorage {
    private final HolderLookup.Provider registries;
    private final Map<Identifier, Loaded<?>> loaded = new HashMap<>();
    private final Map<Identifier, Tag> saved = new HashMap<>();

    public DimensionDataStorage(HolderLookup.Provider registries) {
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
        Tag savedTag = this.saved.get(type.id());
        T data = savedTag == null
                ? type.constructor().get()
                : type.codec().parse(this.ops(), savedTag).result().orElseGet(type.constructor());
        this.loaded.put(type.id(), new Loaded<>(type, data));
        return data;
    }

    /**
     * Encodes every dirty data with its type's codec and clears its dirty flag; data that fails to
     * encode stays dirty.
     */
    public void saveAndJoin() {
        this.loaded.values().forEach(this::save);
    }

    private <T extends SavedData> void save(Loaded<T> entry) {
        if (entry.data().isDirty()) {
            entry.type().codec().encodeStart(this.ops(), entry.data()).result().ifPresent(tag -> {
                this.saved.put(entry.type().id(), tag);
                entry.data().setDirty(false);
            });
        }
    }

    private DynamicOps<Tag> ops() {
        return this.registries.createSerializationContext(NbtOps.INSTANCE);
    }

    private record Loaded<T extends SavedData>(SavedDataType<T> type, T data) {
    }
}
