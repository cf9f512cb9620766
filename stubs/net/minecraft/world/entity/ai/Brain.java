// Plain stand-in for Minecraft's Brain, which is not served here.
package net.minecraft.world.entity.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

/**
 * What a living entity remembers, each memory with an optional time to live in ticks, and which
 * activities it is busy with. Saved as {memories: {"minecraft:job_site": {value: ..., ttl: n}}};
 * memories without a codec are not saved.
 */
public class Brain<E extends LivingEntity> {
    private static final long NO_EXPIRY = Long.MAX_VALUE;

    private final Map<MemoryModuleType<?>, Memory<?>> memories = new LinkedHashMap<>();
    private final Set<Activity> activeActivities = new LinkedHashSet<>();

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        this.setMemoryWithExpiry(type, value, NO_EXPIRY);
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long timeToLive) {
        Objects.requireNonNull(type, "type");
        if (value == null) {
            this.eraseMemory(type);
        } else {
            // Any memory type is accepted here; a Minecraft brain ignores setting a type it was
            // not built with.
            this.memories.put(type, new Memory<>(value, timeToLive));
        }
    }

    public void eraseMemory(MemoryModuleType<?> type) {
        this.memories.remove(type);
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        // A type the brain never held gives empty here, whereas Minecraft throws when the type was
        // not registered with the brain.
        Memory<?> memory = this.memories.get(type);
        return memory == null ? Optional.empty() : Optional.of((U) memory.value());
    }

    public <U> Optional<U> getMemoryInternal(MemoryModuleType<U> type) {
        return this.getMemory(type);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return this.memories.containsKey(type);
    }

    /**
     * Ticks left before the memory is forgotten; 0 for a missing memory, Long.MAX_VALUE for one
     * that never expires.
     */
    public <U> long getTimeUntilExpiry(MemoryModuleType<U> type) {
        Memory<?> memory = this.memories.get(type);
        return memory == null ? 0L : memory.timeToLive();
    }

    public boolean isActive(Activity activity) {
        return this.activeActivities.contains(activity);
    }

    public void setActiveActivity(Activity activity) {
        // Minecraft also checks the activity's memory requirements first and keeps the core
        // activities active; here the set holds just this one.
        this.activeActivities.clear();
        this.activeActivities.add(Objects.requireNonNull(activity, "activity"));
    }

    /**
     * One tick: memories with a time to live count down and are forgotten at 0.
     */
    public void tick() {
        // Only memories age here; Minecraft's brain tick also runs sensors and behaviours.
        Map<MemoryModuleType<?>, Memory<?>> counted = new LinkedHashMap<>();
        this.memories.forEach((type, memory) -> {
            if (memory.timeToLive() == NO_EXPIRY) {
                counted.put(type, memory);
            } else if (memory.timeToLive() > 1L) {
                counted.put(type, new Memory<>(memory.value(), memory.timeToLive() - 1L));
            }
        });
        this.memories.clear();
        this.memories.putAll(counted);
    }

    /**
     * A copy holding the same memories; activities start over.
     */
    public Brain<E> copyWithoutBehaviors() {
        Brain<E> copy = new Brain<>();
        copy.memories.putAll(this.memories);
        return copy;
    }

    public <T> T serialize(DynamicOps<T> ops) {
        Map<String, T> saved = new LinkedHashMap<>();
        this.memories.forEach((type, memory) -> encodeMemory(ops, type, memory).result().ifPresent(value -> saved.put(type.getName(), value)));
        return ops.createMap(Map.of("memories", ops.createMap(saved)));
    }

    /**
     * Memories in the input replace those held; unknown or unreadable ones are skipped.
     */
    public <T> void deserialize(DynamicOps<T> ops, T input) {
        this.memories.clear();
        ops.getMap(input).result()
                .map(root -> root.get("memories"))
                .flatMap(memories -> ops.getMap(memories).result())
                .ifPresent(saved -> saved.forEach((name, value) -> MemoryModuleType.byName(name)
                        .ifPresent(type -> this.decodeMemory(ops, type, value))));
    }

    private static <T, U> DataResult<T> encodeMemory(DynamicOps<T> ops, MemoryModuleType<U> type, Memory<?> memory) {
        Optional<Codec<U>> codec = type.getCodec();
        if (codec.isEmpty()) {
            return DataResult.error(() -> "Memory " + type + " is not saved");
        }
        @SuppressWarnings("unchecked")
        U value = (U) memory.value();
        return codec.get().encodeStart(ops, value).map(encoded -> {
            Map<String, T> entry = new LinkedHashMap<>();
            entry.put("value", encoded);
            if (memory.timeToLive() != NO_EXPIRY) {
                entry.put("ttl", ops.createLong(memory.timeToLive()));
            }
            return ops.createMap(entry);
        });
    }

    private <T, U> void decodeMemory(DynamicOps<T> ops, MemoryModuleType<U> type, T input) {
        type.getCodec().ifPresent(codec -> ops.getMap(input).result().ifPresent(entry -> {
            T value = entry.get("value");
            if (value == null) {
                return;
            }
            long timeToLive = Optional.ofNullable(entry.get("ttl"))
                    .flatMap(ttl -> ops.getNumberValue(ttl).result())
                    .map(Number::longValue)
                    .orElse(NO_EXPIRY);
            codec.parse(ops, value).result().ifPresent(decoded -> this.setMemoryWithExpiry(type, decoded, timeToLive));
        }));
    }

    private record Memory<U>(U value, long timeToLive) {
    }
}
