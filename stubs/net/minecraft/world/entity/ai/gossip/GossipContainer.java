// Plain stand-in for Minecraft's GossipContainer, which is not served here.
package net.minecraft.world.entity.ai.gossip;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * What a villager has heard about other entities, by entity UUID and gossip type. Saved as a list
 * of "uuid type value" lines, e.g. "... major_positive 20".
 */
public class GossipContainer {
    /**
     * Saves plain text lines, while Minecraft saves each entry as a record with Target, Type and
     * Value fields.
     */
    public static final Codec<List<GossipEntry>> CODEC = Codec.STRING.listOf().xmap(
            lines -> lines.stream().map(GossipEntry::parse).toList(),
            entries -> entries.stream().map(GossipEntry::toString).toList()
    );

    private final Map<UUID, EntityGossips> gossips = new HashMap<>();

    /**
     * Adds to the value, capped at the type's maximum; a value that reaches 0 or less is dropped.
     */
    public void add(UUID target, GossipType type, int value) {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(type, "type");
        EntityGossips entityGossips = this.gossips.computeIfAbsent(target, ignored -> new EntityGossips());
        int updated = Math.min(type.max, entityGossips.entries.getInt(type) + value);
        // Keeps any value above 0, while Minecraft drops a value below 2.
        if (updated > 0) {
            entityGossips.entries.put(type, updated);
        } else {
            entityGossips.entries.removeInt(type);
        }
        if (entityGossips.entries.isEmpty()) {
            this.gossips.remove(target);
        }
    }

    /**
     * Each gossip value times its type's weight, summed for the target.
     */
    public int getReputation(UUID target) {
        EntityGossips entityGossips = this.gossips.get(target);
        if (entityGossips == null) {
            return 0;
        }
        int reputation = 0;
        for (Object2IntMap.Entry<GossipType> entry : entityGossips.entries.object2IntEntrySet()) {
            reputation += entry.getIntValue() * entry.getKey().weight;
        }
        return reputation;
    }

    /**
     * A snapshot by target; changing it does not change the container.
     */
    public Map<UUID, Object2IntMap<GossipType>> getGossipEntries() {
        Map<UUID, Object2IntMap<GossipType>> entries = new LinkedHashMap<>();
        this.gossips.forEach((target, entityGossips) -> entries.put(target, new Object2IntOpenHashMap<>(entityGossips.entries)));
        return entries;
    }

    public GossipContainer copy() {
        GossipContainer copy = new GossipContainer();
        this.gossips.forEach((target, entityGossips) -> copy.gossips.put(target, entityGossips.copy()));
        return copy;
    }

    public List<GossipEntry> store() {
        List<GossipEntry> stored = new ArrayList<>();
        this.gossips.forEach((target, entityGossips) -> entityGossips.entries.object2IntEntrySet()
                .forEach(entry -> stored.add(new GossipEntry(target, entry.getKey(), entry.getIntValue()))));
        return stored;
    }

    /**
     * Adds the stored gossips read from the input to those held.
     */
    public void update(Dynamic<?> dynamic) {
        dynamic.read(CODEC).result().ifPresent(entries -> entries.forEach(entry -> this.add(entry.target(), entry.type(), entry.value())));
    }

    public record GossipEntry(UUID target, GossipType type, int value) {
        static GossipEntry parse(String line) {
            String[] parts = line.split(" ");
            return new GossipEntry(UUID.fromString(parts[0]), GossipType.byName(parts[1]).orElseThrow(), Integer.parseInt(parts[2]));
        }

        @Override
        public String toString() {
            return this.target + " " + this.type.getSerializedName() + " " + this.value;
        }
    }

    static class EntityGossips {
        final Object2IntMap<GossipType> entries = new Object2IntOpenHashMap<>();

        EntityGossips() {
        }

        EntityGossips copy() {
            EntityGossips copy = new EntityGossips();
            copy.entries.putAll(this.entries);
            return copy;
        }
    }
}
