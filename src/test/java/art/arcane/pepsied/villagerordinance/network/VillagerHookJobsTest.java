/*
 * Tests that the mod's villager and zombie villager hooks follow its config keys, using one
 * FabricHookGame that all tests share. The game starts once before any test and closes after the
 * last. Each test hands a job name and its own temp directory to game.play. A job builds a
 * StandInServer with starting settings, loads entities at a chosen x, advances time with tick or
 * ticks, and changes settings mid-run with configure before asserting on entity state. Damage and
 * death checks call the Fabric ServerLivingEntityEvents invokers directly through the allowDamage
 * and allowDeath helpers.
 */
package art.arcane.pepsied.villagerordinance.network;

import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.configure;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.entities;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.load;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.ticks;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.use;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.villager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerSpawnHandler;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The villager and zombie villager hooks, driven from the Fabric events the mod registers and from
 * the handler its zombie spawn mixin calls. Each job is the static method the test names, run in the
 * game of this class.
 */
class VillagerHookJobsTest {
    private static FabricHookGame game;

    /**
     * A fresh directory for each test method, handed to the job so each StandInServer it builds
     * gets its own files.
     */
    @TempDir
    Path directory;

    @BeforeAll
    static void startFabric(@TempDir Path gameDirectory) throws Throwable {
        game = new FabricHookGame(VillagerHookJobsTest.class, gameDirectory);
    }

    /**
     * Runs once after the last test and closes the game shared by all jobs.
     */
    @AfterAll
    static void stopFabric() throws IOException {
        game.close();
    }

    /**
     * The string passed to play must match one of the static job methods below, so renaming a job
     * means changing its string here too.
     */
    @Test
    void nitwitsTurnUnemployedAsConfiguredOnLoadAndAtMaturation() throws Throwable {
        game.play("nitwits", this.directory);
    }

    @Test
    void villagersFollowAPlayerHoldingAnEmeraldWhileConfigured() throws Throwable {
        game.play("emeraldFollowing", this.directory);
    }

    @Test
    void hurtVillagersHealOnceRegenerationIsOn() throws Throwable {
        game.play("healthRegeneration", this.directory);
    }

    @Test
    void berryBushDamageToVillagersIsCancelledWhenConfigured() throws Throwable {
        game.play("berryBushImmunity", this.directory);
    }

    @Test
    void aLeadUsedOnAVillagerLeashesIt() throws Throwable {
        game.play("leads", this.directory);
    }

    @Test
    void aFreshNaturalZombieTakesTheConfiguredZombieVillagerShare() throws Throwable {
        game.play("zombieVillagerSpawnShare", this.directory);
    }

    @Test
    void aVillagerKilledByAZombieBelowHardIsInfectedWithItsDataAndOffers() throws Throwable {
        game.play("forcedInfection", this.directory);
    }

    @Test
    void aGoldenAppleStartsTheCureWithoutWeakness() throws Throwable {
        game.play("cureWithoutWeakness", this.directory);
    }

    @Test
    void theCureTakesTheConfiguredTimeAndStacksTheDiscountAndKeepsTheBiomeType() throws Throwable {
        game.play("cureEnd", this.directory);
    }

    /**
     * On Fabric a load only converts existing nitwits; prevention acts when a baby grows up.
     * Turning conversion on reaches the villagers already loaded.
     */
    static void nitwits(Path directory) {
        // Only prevention is on at the start, and conversion of existing nitwits is off, so the
        // adult loaded next keeps its profession until conversion is switched on.
        StandInServer world = new StandInServer(directory, Map.of("gameplay.villagers.prevent_new_nitwits", "true"));
        Villager adult = load(world, villager(world, VillagerProfession.NITWIT), 2.5D);
        Villager baby = villager(world, VillagerProfession.NITWIT);
        // Age -1 makes it a baby one tick away from growing up, so a single tick reaches the
        // maturation step.
        baby.setAge(-1);
        load(world, baby, 3.5D);
        // Loading leaves the baby a nitwit: prevention waits for it to grow up.
        assertTrue(isNitwit(baby));

        // After this one tick the baby is an adult and prevention has made it unemployed, while
        // the adult nitwit is untouched because conversion is still off.
        world.tick();
        assertFalse(baby.isBaby());
        assertTrue(baby.getVillagerData().profession().is(VillagerProfession.NONE));
        assertTrue(isNitwit(adult));

        // The setting changes while the game runs, and the next tick reaches the adult that was
        // already loaded.
        configure(Map.of("gameplay.villagers.convert_existing_nitwits_to_unemployed", "true"));
        world.tick();
        assertTrue(adult.getVillagerData().profession().is(VillagerProfession.NONE));
        // A nitwit loaded after conversion is on is converted during its load.
        assertFalse(isNitwit(load(world, villager(world, VillagerProfession.NITWIT), 4.5D)));
    }

    static void emeraldFollowing(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of("gameplay.villagers.follow_players_holding_emeralds", "true"));
        Villager villager = load(world, villager(world, VillagerProfession.NONE), 6.5D);
        // With no emerald held, ten ticks must leave the villager at exactly x = 6.5.
        ticks(world, 10);
        assertEquals(6.5D, villager.getX());

        // It walks up and stops 2.5 blocks short of the player.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        ticks(world, 20);
        double distance = Math.sqrt(villager.distanceToSqr(world.player));
        // The lower bound shows it did not walk into the player, and the upper bound shows it
        // closed to within the stopping distance.
        assertTrue(distance > 2.0D && distance <= 2.5D, "distance " + distance);

        // Turned off, the goal is taken away: the villager stays when the player steps back.
        configure(Map.of("gameplay.villagers.follow_players_holding_emeralds", "false"));
        // This tick applies the config change, removing the goal before the player moves away.
        world.tick();
        double x = villager.getX();
        // The x is recorded after the goal is gone, and moving the player to x = -2.5 must not
        // pull the villager along over the next 20 ticks.
        world.player.setPos(-2.5D, 64.0D, 0.5D);
        ticks(world, 20);
        assertEquals(x, villager.getX());
    }

    static void healthRegeneration(Path directory) {
        // Regeneration is off with an empty config, so a tick must leave the health at 10.0.
        StandInServer world = new StandInServer(directory, Map.of());
        Villager villager = load(world, villager(world, VillagerProfession.NONE), 2.5D);
        villager.setHealth(10.0F);
        world.tick();
        assertEquals(10.0F, villager.getHealth());

        // An average of one tick makes every roll a heal.
        configure(Map.of(
            "gameplay.villagers.health_regeneration_enabled", "true",
            "gameplay.villagers.health_regeneration_average_ticks", "1",
            "gameplay.villagers.health_regeneration_amount", "2.5"
        ));
        // One tick with every roll a heal gives 10.0 + 2.5 = 12.5.
        world.tick();
        assertEquals(12.5F, villager.getHealth());
    }

    static void berryBushImmunity(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of());
        Villager villager = load(world, villager(world, VillagerProfession.NONE), 2.5D);
        Zombie zombie = load(world, EntityType.ZOMBIE.create(world.level, EntitySpawnReason.NATURAL), 3.5D);
        // The source has no attacker, so only the damage type can decide the outcome.
        DamageSource bush = new DamageSource(DamageTypes.SWEET_BERRY_BUSH, null);
        // With immunity off by default, the listeners allow the bush damage.
        assertTrue(allowDamage(villager, bush));

        configure(Map.of("gameplay.villagers.immune_to_berry_bushes", "true"));
        assertFalse(allowDamage(villager, bush));
        // Immunity covers only the berry bush damage type, so generic damage is still allowed.
        assertTrue(allowDamage(villager, new DamageSource(DamageTypes.GENERIC, null)));
        // A zombie is not a villager, so bush damage to it is still allowed.
        assertTrue(allowDamage(zombie, bush));
    }

    static void leads(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of("gameplay.villagers.villager_leads_enabled", "true"));
        Villager villager = load(world, villager(world, VillagerProfession.NONE), 2.5D);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.LEAD, 2));

        // consumesAction shows the hook handled the use, and the stack of two leads drops to one.
        assertTrue(use(world, villager).consumesAction());
        assertTrue(villager.isLeashed());
        assertEquals(1, world.player.getMainHandItem().getCount());
    }

    /**
     * The zombie finalize-spawn mixin marks the zombie with its spawn reason; its load rolls it.
     */
    static void zombieVillagerSpawnShare(Path directory) {
        // A chance of 1.0 makes the roll certain, so the natural zombie is always replaced.
        StandInServer world = new StandInServer(directory, Map.of("gameplay.villagers.zombie_spawns.zombie_villager_spawn_chance", "1.0"));
        Zombie natural = EntityType.ZOMBIE.create(world.level, EntitySpawnReason.NATURAL);
        // Door breaking and 15 health are set so the replacement can be checked for carrying them
        // over.
        natural.setCanBreakDoors(true);
        natural.setHealth(15.0F);
        // The mark must come before load, because the roll happens while loading.
        ZombieVillagerSpawnHandler.markFreshSpawnCandidate(natural, EntitySpawnReason.NATURAL);
        load(world, natural, 2.5D);
        // Spawner zombies are left alone unless configured.
        Zombie fromSpawner = EntityType.ZOMBIE.create(world.level, EntitySpawnReason.SPAWNER);
        ZombieVillagerSpawnHandler.markFreshSpawnCandidate(fromSpawner, EntitySpawnReason.SPAWNER);
        // The spawner zombie is marked and loaded too, at x = 4.5, but with the default settings
        // it must remain a plain zombie.
        load(world, fromSpawner, 4.5D);

        assertTrue(natural.isRemoved());
        assertFalse(fromSpawner.isRemoved());
        List<ZombieVillager> zombieVillagers = entities(world, ZombieVillager.class);
        assertEquals(1, zombieVillagers.size());
        ZombieVillager replacement = zombieVillagers.get(0);
        // The replacement takes the natural zombie's spot at x = 2.5, which also shows it did not
        // come from the spawner zombie at 4.5.
        assertEquals(2.5D, replacement.getX());
        assertTrue(replacement.canBreakDoors());
        assertEquals(15.0F, replacement.getHealth());
    }

    /**
     * The game converts no villager on Easy; on Hard it converts them itself, so the death goes on.
     */
    static void forcedInfection(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of(
            "gameplay.villagers.force_villager_infection_when_difficulty_blocks_conversion", "true"
        ));
        // Easy is a difficulty at which the game itself turns no killed villager into a zombie
        // villager.
        world.level.setDifficulty(Difficulty.EASY);
        Villager villager = load(world, villager(world, VillagerProfession.LIBRARIAN), 2.5D);
        // Xp, gossip and offers are given values first (getOffers generates the trades), so the
        // snapshot has all four keys to compare.
        villager.setVillagerXp(7);
        villager.getGossips().add(world.player.getUUID(), GossipType.MINOR_POSITIVE, 10);
        villager.getOffers();
        // The snapshot is taken before the kill so it can be compared with the infected copy.
        CompoundTag before = saved(world, villager);
        Zombie zombie = load(world, EntityType.ZOMBIE.create(world.level, EntitySpawnReason.NATURAL), 3.5D);

        // false means a listener cancelled the death, and the hook removed the villager and
        // spawned a zombie villager in its place.
        assertFalse(allowDeath(villager, zombie));
        assertTrue(villager.isRemoved());
        List<ZombieVillager> infected = entities(world, ZombieVillager.class);
        assertEquals(1, infected.size());
        CompoundTag after = saved(world, infected.get(0));
        // Each of the four tags from saveWithoutId must match exactly, and the key is passed as
        // the failure message.
        for (String key : List.of("VillagerData", "Xp", "Offers", "Gossips")) {
            assertEquals(before.get(key), after.get(key), key);
        }

        // On Hard the hook lets the death go on (true) and leaves the villager where it is.
        world.level.setDifficulty(Difficulty.HARD);
        Villager onHard = load(world, villager(world, VillagerProfession.LIBRARIAN), 1.5D);
        assertTrue(allowDeath(onHard, zombie));
        assertFalse(onHard.isRemoved());
    }

    static void cureWithoutWeakness(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of());
        ZombieVillager zombieVillager = load(world, EntityType.ZOMBIE_VILLAGER.create(world.level, EntitySpawnReason.NATURAL), 2.5D);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_APPLE, 3));
        // The setting is off by default, so a golden apple on a zombie villager without Weakness
        // passes.
        assertEquals(InteractionResult.PASS, use(world, zombieVillager));

        // With Weakness, or once curing, the game's own cure decides.
        configure(Map.of("gameplay.villagers.zombie_cures.allow_curing_without_weakness", "true"));
        // With Weakness present, the hook steps aside and returns PASS.
        zombieVillager.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        assertEquals(InteractionResult.PASS, use(world, zombieVillager));
        zombieVillager.removeEffect(MobEffects.WEAKNESS);
        // Without Weakness, the hook consumes the action and starts the cure.
        assertTrue(use(world, zombieVillager).consumesAction());
        assertTrue(zombieVillager.isConverting());
        // Once converting, a second use passes, so the three apples drop only to two.
        assertEquals(InteractionResult.PASS, use(world, zombieVillager));
        assertEquals(2, world.player.getMainHandItem().getCount());
    }

    /**
     * The game's own cure is started; it would take 3600 ticks or more, add one cure's gossip and
     * give the local biome's type. The player cured this one once before: the major gossip kept
     * shows it, the minor has faded.
     */
    static void cureEnd(Path directory) {
        // Setting the minimum and maximum to 40 fixes the cure at 40 ticks, so it is still alive
        // after 30 ticks and finished by 45.
        StandInServer world = new StandInServer(directory, Map.of(
            "gameplay.villagers.zombie_cures.minimum_cure_ticks", "40",
            "gameplay.villagers.zombie_cures.maximum_cure_ticks", "40",
            "gameplay.villagers.zombie_cures.stackable_discounts_enabled", "true",
            "gameplay.villagers.zombie_cures.preserve_zombie_villager_biome_type_on_cure", "true"
        ));
        ZombieVillager zombieVillager = EntityType.ZOMBIE_VILLAGER.create(world.level, EntitySpawnReason.NATURAL);
        // Snow is set explicitly so the cured villager's type can be checked against it rather
        // than against the level's biome.
        zombieVillager.setVillagerData(zombieVillager.getVillagerData().withType(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.SNOW)));
        // Major positive 20 stands for the player's earlier cure, and this container replaces the
        // zombie villager's gossip.
        GossipContainer gossips = new GossipContainer();
        gossips.add(world.player.getUUID(), GossipType.MAJOR_POSITIVE, 20);
        zombieVillager.setGossips(gossips);
        // Weakness makes the game's own golden apple cure apply.
        zombieVillager.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0));
        load(world, zombieVillager, 2.5D);
        world.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.GOLDEN_APPLE));
        // Because Weakness is present, the mod's use hook passes, and the direct interact call
        // then feeds the apple through the game's own cure.
        assertEquals(InteractionResult.PASS, use(world, zombieVillager));
        zombieVillager.interact(world.player, InteractionHand.MAIN_HAND);

        ticks(world, 30);
        assertTrue(zombieVillager.isAlive());
        ticks(world, 15);
        assertTrue(zombieVillager.isRemoved());
        List<Villager> cured = entities(world, Villager.class);
        assertEquals(1, cured.size());
        assertTrue(cured.get(0).getVillagerData().type().is(VillagerType.SNOW));
        Object2IntMap<GossipType> playerGossip = cured.get(0).getGossips().getGossipEntries().get(world.player.getUUID());
        // The major value is the 20 kept from before plus the 20 this cure adds, giving 40.
        assertEquals(40, playerGossip.getInt(GossipType.MAJOR_POSITIVE));
        assertEquals(50, playerGossip.getInt(GossipType.MINOR_POSITIVE));
    }

    private static boolean isNitwit(Villager villager) {
        return villager.getVillagerData().profession().is(VillagerProfession.NITWIT);
    }

    /**
     * The invoker runs every registered ALLOW_DAMAGE listener and gives false if any of them
     * cancels, which is how the game asks before applying damage.
     */
    private static boolean allowDamage(LivingEntity entity, DamageSource source) {
        return ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(entity, source, 2.0F);
    }

    /**
     * A generic source with the zombie as attacker, for 20 damage, is what the infection hook
     * reacts to.
     */
    private static boolean allowDeath(Villager villager, Zombie zombie) {
        return ServerLivingEntityEvents.ALLOW_DEATH.invoker().allowDeath(villager, new DamageSource(DamageTypes.GENERIC, zombie), 20.0F);
    }

    /**
     * The registry context is needed so registry-bound data such as trade items can be written,
     * and any problems found while saving are discarded.
     */
    private static CompoundTag saved(StandInServer world, Entity entity) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, world.server.registryAccess());
        entity.saveWithoutId(output);
        return output.buildResult();
    }
}
