// Plain stand-in for Minecraft's MinecraftServer, which is not served here.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.core.RegistryAccess;
import net.minecraft.data.registries.VanillaRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * A server with the vanilla registries and one level, the overworld.
 */
public class MinecraftServer {
    private static final float SMOOTHING_WEIGHT = 0.2F;

    private final RegistryAccess registryAccess = VanillaRegistries.createLookup();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private float smoothedTickTimeMillis;

    public MinecraftServer() {
        this.levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD));
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public ServerLevel overworld() {
        return this.levels.get(Level.OVERWORLD);
    }

    /**
     * Milliseconds per tick, each new tick weighing a fifth against the running value.
     */
    public float getCurrentSmoothedTickTime() {
        return this.smoothedTickTimeMillis;
    }

    public void tickServer(BooleanSupplier hasTimeLeft) {
        long start = System.nanoTime();
        for (ServerLevel level : this.levels.values()) {
            level.tick(hasTimeLeft);
        }
        float tickMillis = (System.nanoTime() - start) / 1_000_000.0F;
        this.smoothedTickTimeMillis = this.smoothedTickTimeMillis * (1.0F - SMOOTHING_WEIGHT) + tickMillis * SMOOTHING_WEIGHT;
    }
}
