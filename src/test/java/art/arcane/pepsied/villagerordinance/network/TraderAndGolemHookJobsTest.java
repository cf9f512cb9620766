package art.arcane.pepsied.villagerordinance.network;

import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.configure;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.entities;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.load;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.ticks;
import static art.arcane.pepsied.villagerordinance.network.FabricHookGame.villager;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.villager.hook.IronGolemSpawnHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.saveddata.WanderingTraderData;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The wandering trader and iron golem hooks, driven from the Fabric events, the server tick and the
 * handlers the villager and golem sensor mixins call. Each job is the static method the test names,
 * run in the game of this class.
 */
class TraderAndGolemHookJobsTest {
    /**
     * One game for the whole class, started once; each test plays one of the static jobs below
     * inside it.
     */
    private static FabricHookGame game;

    @TempDir
    Path directory;

    /**
     * A temporary directory of its own, because the game lives across tests while each test's
     * directory does not.
     */
    @BeforeAll
    static void startFabric(@TempDir Path gameDirectory) throws Throwable {
        game = new FabricHookGame(TraderAndGolemHookJobsTest.class, gameDirectory);
    }

    @AfterAll
    static void stopFabric() throws IOException {
        game.close();
    }

    @Test
    void theTraderVisitDelayAndChanceFollowTheConfiguredRules() throws Throwable {
        game.play("visitTiming", this.directory);
    }

    @Test
    void aSoldOutWanderingTraderSettlesAsAnUnemployedVillager() throws Throwable {
        game.play("settlement", this.directory);
    }

    @Test
    void golemSpawnAttemptsUseTheConfiguredVillagerCountsAndCooldown() throws Throwable {
        game.play("golemAttempts", this.directory);
    }

    @Test
    void scheduledGolemAttemptsWaitTheirIntervalAndStopWhileSpawnsAreDisabled() throws Throwable {
        game.play("scheduledGolemAttempts", this.directory);
    }

    /**
     * The game's saved countdown of 24000 becomes the configured 6000; each missed visit raises
     * the chance by the step up to the maximum.
     */
    static void visitTiming(Path directory) {
        // Base 10, step 30, maximum 50: one miss gives 10 + 30 = 40, and a second would give 70,
        // which is capped to 50.
        StandInServer world = new StandInServer(directory, Map.of(
            "gameplay.villagers.wandering_trader_visits.visit_delay_ticks", "6000",
            "gameplay.villagers.wandering_trader_visits.base_spawn_chance_percent", "10",
            "gameplay.villagers.wandering_trader_visits.spawn_chance_step_percent", "30",
            "gameplay.villagers.wandering_trader_visits.maximum_spawn_chance_percent", "50"
        ));
        // The same saved data the game's spawner reads; computeIfAbsent creates it when the world
        // has none.
        WanderingTraderData traderData = world.server.getDataStorage().computeIfAbsent(WanderingTraderData.TYPE);
        // The first tick rescales the game's countdown to the configured delay.
        world.tick();
        assertEquals(6000, traderData.spawnDelay());
        assertEquals(10, traderData.spawnChance());

        missVisit(world, traderData);
        assertEquals(6000, traderData.spawnDelay());
        assertEquals(40, traderData.spawnChance());
        missVisit(world, traderData);
        assertEquals(50, traderData.spawnChance());

        // A new delay mid-countdown keeps the share of the wait left.
        traderData.setSpawnDelay(3000);
        // 3000 of 6000 is half the wait left; half of the new 12000 is 6000.
        configure(Map.of("gameplay.villagers.wandering_trader_visits.visit_delay_ticks", "12000"));
        world.tick();
        assertEquals(6000, traderData.spawnDelay());
        // A restart keeps the countdown already on the configured scale.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
        // After the runtime is cleared, the tick must treat 6000 as already scaled and leave it as
        // it is.
        world.tick();
        assertEquals(6000, traderData.spawnDelay());
    }

    /**
     * The countdown runs out; the game's spawner makes its attempt, misses, reports it and starts
     * its own countdown again.
     */
    private static void missVisit(StandInServer world, WanderingTraderData traderData) {
        // A short delay, so the tick below runs the countdown out.
        traderData.setSpawnDelay(1200);
        world.tick();
        // The game's spawner sets its own default countdown again after an attempt.
        traderData.setSpawnDelay(WanderingTraderData.DEFAULT_SPAWN_DELAY);
        world.server.tickServer(() -> true);
        // false reports a missed attempt, which is what raises the chance by the step.
        VillagerOrdinancePacketHandlers.handleWanderingTraderSpawnAttempt(world.level, false);
        // The end-of-tick handler rescales the new default countdown, which is why 6000 holds
        // after every miss.
        VillagerOrdinancePacketHandlers.tickServer(world.server, world);
    }

    static void settlement(Path directory) {
        StandInServer world = new StandInServer(directory, Map.of("gameplay.villagers.exhausted_wandering_traders_settle", "true"));
        // Placed at x 2.5, where the settled villager must appear.
        WanderingTrader trader = load(world, EntityType.WANDERING_TRADER.create(world.level, EntitySpawnReason.NATURAL), 2.5D);
        trader.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));
        // With its offers still in stock, the trader stays.
        world.tick();
        assertFalse(trader.isRemoved());

        // Sold out, it still waits for the player trading with it.
        for (MerchantOffer offer : trader.getOffers()) {
            // Every offer is used until it runs out, so the trader counts as sold out.
            while (!offer.isOutOfStock()) {
                offer.increaseUses();
            }
        }
        // While a player is trading with it, the sold-out trader is left in place.
        trader.setTradingPlayer(world.player);
        world.tick();
        assertFalse(trader.isRemoved());

        trader.setTradingPlayer(null);
        // Once nobody is trading, the trader is removed and a villager takes its place with the
        // same position and inventory.
        world.tick();
        assertTrue(trader.isRemoved());
        List<Villager> settled = entities(world, Villager.class);
        assertEquals(1, settled.size());
        Villager villager = settled.get(0);
        assertEquals(2.5D, villager.getX());
        assertTrue(villager.getVillagerData().profession().is(VillagerProfession.NONE));
        assertTrue(villager.getVillagerData().type().is(VillagerType.PLAINS));
        assertEquals(1, villager.getVillagerData().level());
        assertTrue(villager.getOffers().isEmpty());
        assertEquals(3, villager.getInventory().getItem(0).getCount());
    }

    /**
     * The villager mixin hands over each attempt with the game's count: 3 when villagers panic, 5
     * when they gossip. The configured counts replace them.
     */
    static void golemAttempts(Path directory) {
        // Three villagers with panic needing 4 and gossip needing 2, so the panic attempt fails
        // and the gossip attempt succeeds.
        StandInServer world = new StandInServer(directory, Map.of(
            "iron_golem_gossip_required_villagers", "2",
            "iron_golem_panic_required_villagers", "4",
            "iron_golem_spawn_cooldown_ticks", "100"
        ));
        List<Villager> villagers = List.of(sleptVillager(world, 2.5D), sleptVillager(world, 3.5D), sleptVillager(world, 4.5D));
        long gameTime = world.level.getGameTime();
        // The game's panic count of 3 is replaced by the configured 4, which three villagers do
        // not reach.
        assertFalse(IronGolemSpawnHandler.handleSpawnAttempt(villagers.get(0), world.level, gameTime, 3));
        assertTrue(entities(world, IronGolem.class).isEmpty());
        assertTrue(IronGolemSpawnHandler.handleSpawnAttempt(villagers.get(0), world.level, gameTime, 5));
        assertEquals(1, entities(world, IronGolem.class).size());
        for (Villager villager : villagers) {
            // The 100-tick cooldown is written to every villager counted, not only to the one that
            // made the attempt.
            assertEquals(100L, villager.getBrain().getTimeUntilExpiry(MemoryModuleType.GOLEM_DETECTED_RECENTLY));
        }

        // What the golem sensor mixin reports: with no cooldown the golem is forgotten at once.
        configure(Map.of("iron_golem_spawn_cooldown_ticks", "0"));
        // A cooldown of 0 gives the memory no lifetime, so it is erased straight away.
        IronGolemSpawnHandler.markGolemDetected(villagers.get(0));
        assertFalse(villagers.get(0).getBrain().hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY));
    }

    /**
     * With an attempt interval the server tick makes the attempts itself.
     */
    static void scheduledGolemAttempts(Path directory) {
        // Spawns start disabled; attempts come every 40 ticks, and one villager is enough.
        StandInServer world = new StandInServer(directory, Map.of(
            "iron_golem_spawns_disabled", "true",
            "iron_golem_gossip_spawn_attempt_interval_ticks", "40",
            "iron_golem_gossip_required_villagers", "1"
        ));
        Villager villager = sleptVillager(world, 2.5D);
        // What the golemSpawnConditionsMet injection asks: disabled spawns are never met, else
        // the game's sleep check decides only while sleep is required.
        assertTrue(IronGolemSpawnHandler.ironGolemSpawnsDisabled());
        assertTrue(IronGolemSpawnHandler.requireRecentSleep());
        // Five ticks while spawns are disabled must produce no golem.
        ticks(world, 5);
        assertTrue(entities(world, IronGolem.class).isEmpty());

        configure(Map.of("iron_golem_spawns_disabled", "false"));
        // The first tick after spawns are enabled already makes an attempt.
        world.tick();
        List<IronGolem> golems = entities(world, IronGolem.class);
        assertEquals(1, golems.size());

        // Without the golem and the memory of it, the next attempt still waits out the interval.
        golems.get(0).discard();
        villager.getBrain().eraseMemory(MemoryModuleType.GOLEM_DETECTED_RECENTLY);
        // 30 ticks and then 10 more add up to the interval of 40, so the golem appears only at the
        // end.
        ticks(world, 30);
        assertTrue(entities(world, IronGolem.class).isEmpty());
        ticks(world, 10);
        assertEquals(1, entities(world, IronGolem.class).size());
    }

    /**
     * A villager that slept this tick, so the game's sleep check lets it call a golem.
     */
    private static Villager sleptVillager(StandInServer world, double x) {
        Villager villager = villager(world, VillagerProfession.NONE);
        // Sleeping at the current game time counts as having slept recently.
        villager.getBrain().setMemory(MemoryModuleType.LAST_SLEPT, world.level.getGameTime());
        return load(world, villager, x);
    }
}
