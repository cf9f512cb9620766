package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.fabric.VillagerOrdinanceFabric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.phys.AABB;

/**
 * The Fabric loader's part for the hook tests. The loader runs the game and the mod in a class
 * loader of its own, so each test class gets one: the mod's Fabric entry point starts in it once
 * and registers its listeners, and each test's job runs in it as a static method of the test class
 * taking a world directory. There the helpers below play the game's part: entities join the level
 * and their loads and uses are reported through the Fabric events.
 */
final class FabricHookGame implements AutoCloseable {
    private final URLClassLoader loader;
    private final Class<?> jobs;

    FabricHookGame(Class<?> jobs, Path gameDirectory) throws Throwable {
        List<URL> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(Path.of(entry).toUri().toURL());
        }
        // The platform loader as parent means the classpath's classes are defined again by this
        // loader, so each instance has its own game, mod and static state, apart from the test's
        // own copies.
        this.loader = new URLClassLoader(classpath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        this.jobs = this.loader.loadClass(jobs.getName());
        // Loading start through the new loader runs it on that loader's copies of the game and the
        // mod; calling it directly would set up the test's copies instead.
        invoke(this.loader.loadClass(FabricHookGame.class.getName()), "start", gameDirectory);
    }

    void play(String job, Path directory) throws Throwable {
        invoke(this.jobs, job, directory);
    }

    @Override
    public void close() throws IOException {
        this.loader.close();
    }

    private static void invoke(Class<?> owner, String name, Path directory) throws Throwable {
        // A job must be a static method taking exactly one Path and declared on the class itself,
        // since getDeclaredMethod does not look at superclasses.
        Method method = owner.getDeclaredMethod(name, Path.class);
        method.setAccessible(true);
        try {
            method.invoke(null, directory);
        } catch (InvocationTargetException exception) {
            // Rethrowing the cause lets a failed assertion in the job reach the test runner as
            // itself rather than wrapped.
            throw exception.getCause();
        }
    }

    static void start(Path gameDirectory) {
        // The game dir is set before the entry point runs, so anything the mod resolves against it
        // lands in this test's directory.
        Bootstrap.bootStrap();
        FabricLoader.getInstance().setGameDir(gameDirectory);
        new VillagerOrdinanceFabric().onInitialize();
    }

    /**
     * Puts the entity on the player's row at x, adds it to the level and fires the entity load.
     */
    static <T extends Entity> T load(StandInServer world, T entity, double x) {
        entity.setPos(x, 64.0D, 0.5D);
        world.level.addFreshEntity(entity);
        // The load event is fired only after the entity is in the level, so listeners find it
        // there.
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, world.level);
        return entity;
    }

    static Villager villager(StandInServer world, ResourceKey<VillagerProfession> profession) {
        Villager villager = EntityType.VILLAGER.create(world.level, EntitySpawnReason.NATURAL);
        villager.setVillagerData(villager.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(profession)));
        return villager;
    }

    /**
     * The player uses the entity with the item in the main hand, on the server.
     */
    static InteractionResult use(StandInServer world, Entity entity) {
        return UseEntityCallback.EVENT.invoker().interact(world.player, world.level, InteractionHand.MAIN_HAND, entity, null);
    }

    static <T extends Entity> List<T> entities(StandInServer world, Class<T> type) {
        // A box 128 blocks wide around the origin and 0 to 128 high. An entity placed by load at y
        // 64 is found only while its x is between -64 and 64.
        return world.level.getEntitiesOfClass(type, new AABB(-64.0D, 0.0D, -64.0D, 64.0D, 128.0D, 64.0D));
    }

    /**
     * Server config key paths and raw values, applied over the config in force, as an edited file
     * would be.
     */
    static void configure(Map<String, String> settings) {
        // Keys missing from settings keep their current values, so calls stack until the config is
        // installed again.
        VillagerOrdinanceConfigState.installServerConfig(
            VillagerOrdinanceConfigSchemas.server().applyDraft(VillagerOrdinanceConfigState.server(), settings)
        );
    }

    /**
     * A count of zero or less runs no ticks.
     */
    static void ticks(StandInServer world, int count) {
        for (int tick = 0; tick < count; tick++) {
            world.tick();
        }
    }
}
