// Plain stand-in for Minecraft's Level, which is not served here.
package net.minecraft.world.level;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * A flat world: stone below y 64 and air from there up.
 */
public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final int GROUND_TOP_EXCLUSIVE_Y = 64;

    private final ResourceKey<Level> dimension;
    private final RandomSource random = RandomSource.create();
    private long gameTime;
    private long dayTime;
    private Difficulty difficulty = Difficulty.NORMAL;

    protected Level(ResourceKey<Level> dimension) {
        this(dimension, 0L);
    }

    /**
     * A level whose game time goes on from a saved world's.
     */
    protected Level(ResourceKey<Level> dimension, long gameTime) {
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.gameTime = gameTime;
    }

    public abstract RegistryAccess registryAccess();

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public BlockState getBlockState(BlockPos pos) {
        return (pos.getY() < GROUND_TOP_EXCLUSIVE_Y ? Blocks.STONE : Blocks.AIR).defaultBlockState();
    }

    /**
     * False here; levels that hold entities add them.
     */
    public boolean addFreshEntity(Entity entity) {
        return false;
    }

    /**
     * Null here; a server level has its server.
     */
    public MinecraftServer getServer() {
        return null;
    }

    public boolean isClientSide() {
        // Always false in this stub; in Minecraft a client level returns true.
        return false;
    }

    /**
     * Ticks since the level was made.
     */
    public long getGameTime() {
        return this.gameTime;
    }

    /**
     * The time of day of the overworld's clock; every level here follows one clock.
     */
    public long getOverworldClockTime() {
        return this.dayTime;
    }

    /**
     * Advances the game time and the clock by one tick.
     */
    protected void advanceTime() {
        this.gameTime++;
        this.dayTime++;
    }

    public Difficulty getDifficulty() {
        return this.difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // The position is ignored in this stub; Minecraft's local difficulty also weighs the time,
        // the moon phase and the chunk's inhabited time.
        return new DifficultyInstance(this.difficulty);
    }

    /**
     * The entities of the class whose box meets the area and that pass the filter; none here, a
     * level that holds entities finds them.
     */
    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area, Predicate<? super T> filter) {
        return List.of();
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> entityClass, AABB area) {
        return this.getEntitiesOfClass(entityClass, area, entity -> true);
    }

    /**
     * The players in this level; none here, a server level has its own.
     */
    public List<? extends Player> players() {
        return List.of();
    }

    /**
     * Plays a sound for the players near the position; nobody listens here.
     */
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    /**
     * Plays a one-off effect (a LevelEvent id) at the position; nobody watches here.
     */
    public void levelEvent(Entity source, int type, BlockPos pos, int data) {
    }

    /**
     * The world is plains everywhere.
     */
    public Holder<Biome> getBiome(BlockPos pos) {
        return this.registryAccess().lookupOrThrow(Registries.BIOME).getOrThrow(Biomes.PLAINS);
    }

    /**
     * Changes the difficulty, as the server's difficulty setting does.
     */
    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = Objects.requireNonNull(difficulty, "difficulty");
    }
}
