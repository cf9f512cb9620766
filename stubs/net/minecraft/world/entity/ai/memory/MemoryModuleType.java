// Plain stand-in for Minecraft's MemoryModuleType, which is not served here.
package net.minecraft.world.entity.ai.memory;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.GlobalPos;

/**
 * A kind of thing a brain can remember. Memories with a codec are saved with the entity.
 */
public final class MemoryModuleType<U> {
    private static final Map<String, MemoryModuleType<?>> BY_NAME = new LinkedHashMap<>();

    public static final MemoryModuleType<GlobalPos> HOME = register("home", GlobalPos.CODEC);
    public static final MemoryModuleType<GlobalPos> JOB_SITE = register("job_site", GlobalPos.CODEC);
    public static final MemoryModuleType<GlobalPos> POTENTIAL_JOB_SITE = register("potential_job_site", null);
    public static final MemoryModuleType<Long> LAST_SLEPT = register("last_slept", Codec.LONG);
    public static final MemoryModuleType<Long> LAST_WORKED_AT_POI = register("last_worked_at_poi", Codec.LONG);
    public static final MemoryModuleType<Boolean> GOLEM_DETECTED_RECENTLY = register("golem_detected_recently", Codec.BOOL);

    private final String name;
    private final Codec<U> codec;

    private MemoryModuleType(String name, Codec<U> codec) {
        this.name = name;
        this.codec = codec;
    }

    private static <U> MemoryModuleType<U> register(String name, Codec<U> codec) {
        MemoryModuleType<U> type = new MemoryModuleType<>("minecraft:" + name, codec);
        BY_NAME.put(type.name, type);
        return type;
    }

    /**
     * Empty for memories that are never saved.
     */
    public Optional<Codec<U>> getCodec() {
        // This stub returns the bare value codec, while Minecraft's MemoryModuleType returns a
        // codec of ExpirableValue, so a saved memory can keep its expiry.
        return Optional.ofNullable(this.codec);
    }

    public String getName() {
        return this.name;
    }

    public static Optional<MemoryModuleType<?>> byName(String name) {
        return Optional.ofNullable(BY_NAME.get(Objects.requireNonNull(name, "name")));
    }

    @Override
    public String toString() {
        return this.name;
    }
}
