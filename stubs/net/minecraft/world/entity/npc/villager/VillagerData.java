// Plain stand-in for Minecraft's VillagerData, which is not served here.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * A villager's biome type, profession and level (1 to 5). Saved as {type: "minecraft:plains",
 * profession: "minecraft:farmer", level: 1}.
 */
public record VillagerData(Holder<VillagerType> type, Holder<VillagerProfession> profession, int level) {
    public static final int MIN_VILLAGER_LEVEL = 1;
    public static final int MAX_VILLAGER_LEVEL = 5;
    /**
     * The xp a villager of each level (by index) needs to reach the next one.
     */
    private static final int[] NEXT_LEVEL_XP_THRESHOLDS = new int[]{0, 10, 70, 150, 250};

    public static final Codec<VillagerData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, VillagerData input) {
            Map<String, T> entries = new LinkedHashMap<>();
            return BuiltInRegistries.VILLAGER_TYPE.holderByNameCodec().fieldOf("type").encode(input.type, ops, entries)
                    .flatMap(map -> BuiltInRegistries.VILLAGER_PROFESSION.holderByNameCodec().fieldOf("profession").encode(input.profession, ops, map))
                    .flatMap(map -> Codec.INT.fieldOf("level").encode(input.level, ops, map))
                    .map(ops::createMap);
        }

        @Override
        public <T> DataResult<VillagerData> parse(DynamicOps<T> ops, T input) {
            // A missing field makes parsing fail in this stub; Minecraft's codec falls back to a
            // default, such as level 1.
            return ops.getMap(input).flatMap(entries -> BuiltInRegistries.VILLAGER_TYPE.holderByNameCodec().fieldOf("type").decode(ops, entries)
                    .flatMap(type -> BuiltInRegistries.VILLAGER_PROFESSION.holderByNameCodec().fieldOf("profession").decode(ops, entries)
                            .flatMap(profession -> Codec.INT.fieldOf("level").decode(ops, entries)
                                    .map(level -> new VillagerData(type, profession, level)))));
        }
    };

    /**
     * This stub keeps a level below 1 as given; Minecraft raises it to 1.
     */
    public VillagerData {
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(profession, "profession");
    }

    public VillagerData withType(Holder<VillagerType> type) {
        return new VillagerData(type, this.profession, this.level);
    }

    public VillagerData withProfession(Holder<VillagerProfession> profession) {
        return new VillagerData(this.type, profession, this.level);
    }

    public VillagerData withLevel(int level) {
        return new VillagerData(this.type, this.profession, level);
    }

    /**
     * Levels 1 to 4 can rise; 5 is the top.
     */
    public static boolean canLevelUp(int level) {
        return level >= MIN_VILLAGER_LEVEL && level < MAX_VILLAGER_LEVEL;
    }

    /**
     * The xp that takes a villager of the level to the next one; 0 when it cannot rise.
     */
    public static int getMaxXpPerLevel(int level) {
        return canLevelUp(level) ? NEXT_LEVEL_XP_THRESHOLDS[level] : 0;
    }
}
