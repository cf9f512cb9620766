// Plain stand-in for Minecraft's MinecraftServer, which is not served here.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * A server with the vanilla registries and one level, the overworld.
 */
public class MinecraftServer {
    private static final float SMOOTHING_WEIGHT = 0.2F;

    private final RegistryAccess registryAccess = VanillaRegistries.createLookup();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final DimensionDataStorage dataStorage;
    private float smoothedTickTimeMillis;
    private int tickCount;

    /**
     * A server whose saved data is kept in memory and lost with it.
     */
    public MinecraftServer() {
        this.dataStorage = new DimensionDataStorage(this.registryAccess);
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /**
     * A server whose saved data is kept in the world directory's "data" folder, so a later server
     * on the same directory reads it back.
     */
    public MinecraftServer(Path worldDirectory) {
        Path dataFolder = worldDirectory.resolve("data");
        this.dataStorage = new DimensionDataStorage(dataFolder, this.registryAccess);
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(dataFolder, this.registryAccess)));
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return this.levels.values();
    }

    public PlayerList getPlayerList() {
        return this.playerList;
    }

    /**
     * The server's own saved data, beside each level's.
     */
    public DimensionDataStorage getDataStorage() {
        return this.dataStorage;
    }

    /**
     * Ticks run since the server started.
     */
    public int getTickCount() {
        return this.tickCount;
    }

    /**
     * Milliseconds per tick, each new tick weighing a fifth against the running value.
     */
    public float getCurrentSmoothedTickTime() {
        return this.smoothedTickTimeMillis;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        this.tickCount++;
        for (ServerLevel level : this.levels.values()) {
            level.tick(hasTimeLeft);
        }
        float tickMillis = (System.nanoTime() - start) / 1_000_000.0F;
        this.smoothedTickTimeMillis = this.smoothedTickTimeMillis * (1.0F - SMOOTHING_WEIGHT) + tickMillis * SMOOTHING_WEIGHT;
    }
}
