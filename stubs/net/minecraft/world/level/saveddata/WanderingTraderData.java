// Plain stand-in for Minecraft's WanderingTraderData, which is not served here.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.util.datafix.DataFixTypes;

/**
 * The wandering trader spawner's countdown (ticks to the next attempt, 24000 at first) and its
 * spawn chance in percent (25 at first). Saved as {spawn_delay, spawn_chance}.
 */
public class WanderingTraderData extends SavedData {
    public static final int DEFAULT_SPAWN_DELAY = 24000;
    public static final int DEFAULT_SPAWN_CHANCE = 25;
    private static final Codec<WanderingTraderData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, WanderingTraderData input) {
            Map<String, T> entries = new LinkedHashMap<>();
            entries.put("spawn_delay", ops.createInt(input.spawnDelay));
            entries.put("spawn_chance", ops.createInt(input.spawnChance));
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<WanderingTraderData> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> Codec.INT.optionalFieldOf("spawn_delay", DEFAULT_SPAWN_DELAY).decode(ops, entries)
                    .flatMap(delay -> Codec.INT.optionalFieldOf("spawn_chance", DEFAULT_SPAWN_CHANCE).decode(ops, entries)
                            .map(chance -> {
                                WanderingTraderData data = new WanderingTraderData();
                                data.spawnDelay = delay;
                                data.spawnChance = chance;
                                return data;
                            })));
        }
    };
    public static final SavedDataType<WanderingTraderData> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("wandering_trader"),
            WanderingTraderData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_WANDERING_TRADER
    );

    private int spawnDelay = DEFAULT_SPAWN_DELAY;
    private int spawnChance = DEFAULT_SPAWN_CHANCE;

    public int spawnDelay() {
        return this.spawnDelay;
    }

    public void setSpawnDelay(int spawnDelay) {
        this.spawnDelay = spawnDelay;
        this.setDirty();
    }

    public int spawnChance() {
        return this.spawnChance;
    }

    public void setSpawnChance(int spawnChance) {
        this.spawnChance = spawnChance;
        this.setDirty();
    }
}
