// Plain stand-in for Minecraft's ServerLevel, which is not served here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;

/**
 * A server level: holds its entities by UUID, its saved data and a link to its server.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final PoiManager poiManager = new PoiManager();

    /**
     * A level whose saved data is kept in memory.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        this(server, dimension, new DimensionDataStorage(server.registryAccess()), 0L);
    }

    /**
     * The game time goes on from the saved world's.
     */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage dataStorage, long gameTime) {
        super(dimension, gameTime);
        this.server = Objects.requireNonNull(server, "server");
        this.dataStorage = Objects.requireNonNull(dataStorage, "dataStorage");
    }

    @Override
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
     * Null when no live entity with that id is here.
     */
    public Entity getEntity(int id) {
        for (Entity entity : this.getAllEntities()) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    @Override
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            if (entityClass.isInstance(entity) && entity.getBoundingBox().intersects(area)) {
                T typed = entityClass.cast(entity);
                if (filter.test(typed)) {
                    found.add(typed);
                }
            }
        }
        return found;
    }

    /**
     * The players that were added to this level.
     */
    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : this.getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    public PoiManager getPoiManager() {
        return this.poiManager;
    }

    /**
     * True when no other live entity's box overlaps the entity's box; blocks are not checked.
     */
    public boolean noCollision(Entity entity) {
        for (Entity other : this.getAllEntities()) {
            if (other != entity && other.getBoundingBox().intersects(entity.getBoundingBox())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows particles to the players near the position; nobody watches here, so none are shown.
     * Returns how many players were sent them.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double xSpread, double ySpread, double zSpread, double speed) {
        // Always 0 in this stub; Minecraft's sends the particles to each player in range and
        // returns how many were sent them.
        return 0;
    }

    /**
     * Ticks each live entity; removed ones are dropped. Then the game time advances.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        // hasTimeLeft is ignored here, and only entities tick; Minecraft's tick also runs weather,
        // blocks and chunks.
        for (Entity entity : List.copyOf(this.entities.values())) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        this.entities.values().removeIf(Entity::isRemoved);
        this.advanceTime();
    }
}
