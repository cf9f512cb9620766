// Plain stand-in for Minecraft's EntityType, which is not served here.
package net.minecraft.world.entity;

import java.util.Objects;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.level.Level;

/**
 * A kind of entity and how to make a fresh one.
 */
public final class EntityType<T extends Entity> {
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new);

    private final EntityFactory<T> factory;

    private EntityType(EntityFactory<T> factory) {
        this.factory = Objects.requireNonNull(factory, "factory");
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>(factory));
    }

    /**
     * A new entity of this type in the level, not yet added to it.
     */
    public T create(Level level, EntitySpawnReason reason) {
        return this.factory.create(this, level);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
