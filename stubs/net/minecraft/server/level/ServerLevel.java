// Plain stand-in for Minecraft's ServerLevel, which is not served here.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server level: holds its entities by UUID, its saved data and a link to its server.
 */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = Objects.requireNonNull(server, "server");
        this.dataStorage = new DimensionDataStorage(server.registryAccess());
    }

    public MinecraftServer getServer() {
        return this.server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.server.registryAccess();
    }

    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    /**
     * False when the entity is removed, belongs to another level, or its UUID is already here.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entity.level() != this || this.getEntity(entity.getUUID()) != null) {
            return false;
        }
        this.entities.put(entity.getUUID(), entity);
        return true;
    }

    /**
     * Null when no live entity with that UUID is here.
     */
    public Entity getEntity(UUID uuid) {
        Entity entity = this.entities.get(uuid);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public Iterable<Entity> getAllEntities() {
        return this.entities.values().stream().filter(entity -> !entity.isRemoved()).toList();
    }

    /**
     * Ticks each live entity; removed ones are dropped.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        for (Entity entity : List.copyOf(this.entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        this.entities.values().removeIf(Entity::isRemoved);
    }
}
