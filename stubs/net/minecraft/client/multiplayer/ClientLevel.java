// Plain stand-in for Minecraft's ClientLevel, which is not served here.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * The client's view of a level: the entities the server let it see, found by network id.
 */
public class ClientLevel extends Level {
    private final RegistryAccess registryAccess;
    private final Map<Integer, Entity> entitiesById = new LinkedHashMap<>();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension);
        this.registryAccess = Objects.requireNonNull(registryAccess, "registryAccess");
    }

    @Override
    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return true;
    }

    public void addEntity(Entity entity) {
        this.entitiesById.put(entity.getId(), entity);
    }

    /**
     * Null when no entity with that network id is here.
     */
    public Entity getEntity(int id) {
        return this.entitiesById.get(id);
    }

    public void tick() {
        this.advanceTime();
    }
}
