/*
 * Keeps the persistent state of each villager, keyed by villager UUID, as saved data in the
 * overworld's data storage. The codec writes the states as a list of strings from
 * VillagerPersistentStateCodec and reads them back through decode. replaceStates swaps in a whole
 * new set and marks the data dirty only when its content changed, so unchanged data is not flagged
 * for saving.
 */
package art.arcane.pepsied.villagerordinance.persistence;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class VillagerPersistentSavedData extends SavedData {
    private static final Identifier DATA_ID = Identifier.fromNamespaceAndPath("villager_ordinance", "persistent_state");
    private static final String STATES_TAG = "states";
    private static final Codec<VillagerPersistentSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.listOf().fieldOf(STATES_TAG).forGetter(VillagerPersistentSavedData::encode)
    ).apply(instance, VillagerPersistentSavedData::decode));
    private static final SavedDataType<VillagerPersistentSavedData> TYPE = new SavedDataType<>(
        DATA_ID,
        VillagerPersistentSavedData::new,
        CODEC,
        DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Insertion order here is the order that encode writes and that states() returns.
     */
    private final Map<UUID, VillagerPersistentState> states = new LinkedHashMap<>();

    public static VillagerPersistentSavedData get(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        // Always the overworld's storage, so every dimension shares one instance; computeIfAbsent
        // loads it through the codec or creates an empty one.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public boolean replaceStates(Collection<VillagerPersistentState> persistentStates) {
        Objects.requireNonNull(persistentStates, "persistentStates");

        // Sorted by UUID so the stored order is stable regardless of input order.
        Map<UUID, VillagerPersistentState> normalizedStates = persistentStates.stream()
            .map(state -> Objects.requireNonNull(state, "persistentState"))
            .sorted((left, right) -> left.villagerUuid().toString().compareTo(right.villagerUuid().toString()))
            .collect(LinkedHashMap::new, (map, state) -> map.put(state.villagerUuid(), state), Map::putAll);
        // Map equality ignores order, so the same states in a different order count as no change
        // and leave the data clean; with duplicate UUIDs the later state in the sorted stream
        // wins.
        if (this.states.equals(normalizedStates)) {
            return false;
        }

        this.states.clear();
        this.states.putAll(normalizedStates);
        this.setDirty();
        return true;
    }

    public List<VillagerPersistentState> states() {
        return List.copyOf(this.states.values());
    }

    private static VillagerPersistentSavedData decode(List<String> encodedStates) {
        VillagerPersistentSavedData savedData = new VillagerPersistentSavedData();
        for (String encodedState : encodedStates) {
            VillagerPersistentState state = VillagerPersistentStateCodec.decode(encodedState);
            savedData.states.put(state.villagerUuid(), state);
        }
        // Freshly loaded data matches what is on disk, so it starts clean; a duplicate UUID in the
        // list keeps the later entry.
        savedData.setDirty(false);
        return savedData;
    }

    private List<String> encode() {
        return this.states.values().stream()
            .map(VillagerPersistentStateCodec::encode)
            .toList();
    }
}
