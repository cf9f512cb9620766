// Plain stand-in for Minecraft's MinecraftServer, which is not served here.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtIo;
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
    private static final String LEVEL_DATA_FILE = "level.dat";
    private static final String GAME_TIME_KEY = "Time";

    private final RegistryAccess registryAccess = VanillaRegistries.createLookup();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final DimensionDataStorage dataStorage;
    private final Path worldDirectory;
    private float smoothedTickTimeMillis;
    private int tickCount;

    /**
     * A server whose saved data is kept in memory and lost with it.
     */
    public MinecraftServer() {
        this.dataStorage = new DimensionDataStorage(this.registryAccess);
        this.worldDirectory = null;
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    /**
     * A server whose saved data is kept in the world directory's "data" folder, so a later server
     * on the same directory reads it back. The overworld's game time goes on from the world's
     * level.dat, where saveEverything wrote it.
     */
    public MinecraftServer(Path worldDirectory) {
        Path dataFolder = worldDirectory.resolve("data");
        this.dataStorage = new DimensionDataStorage(dataFolder, this.registryAccess);
        this.worldDirectory = worldDirectory;
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, new DimensionDataStorage(dataFolder, this.registryAccess), savedGameTime(worldDirectory)));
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

    /**
     * Writes the overworld's game time to the world's level.dat, as the game saves its level data;
     * a server kept in memory has no world directory to write to.
     */
    public void saveEverything() {
        if (this.worldDirectory == null) {
            return;
        }
        CompoundTag levelData = new CompoundTag();
        // Time is written at the top level here. Minecraft's level.dat keeps it inside a "Data"
        // compound, so a file the game wrote reads back as time zero.
        levelData.put(GAME_TIME_KEY, LongTag.valueOf(this.overworld().getGameTime()));
        try {
            NbtIo.write(levelData, this.worldDirectory.resolve(LEVEL_DATA_FILE));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Zero for a new world.
     */
    private static long savedGameTime(Path worldDirectory) {
        Path file = worldDirectory.resolve(LEVEL_DATA_FILE);
        if (!Files.isRegularFile(file)) {
            return 0L;
        }
        try {
            return NbtIo.read(file).get(GAME_TIME_KEY) instanceof LongTag gameTime ? gameTime.value() : 0L;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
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
