/*
 * Builds a StandInServer world from a temporary directory and a settings map, then pushes
 * villagers through trades and ticks and checks their offers, level and effects against each trade
 * setting. Every test builds its own world. The trade helper calls the game's notifyTrade and then
 * the trade bridge, so the bridge sees an offer whose use the game has already counted. The other
 * helpers sell an offer out, advance ticks, record work sessions and build offer lists.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.fabric.VillagerTradeExecutionBridge;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The server trade hooks: what runs when a trade goes through (the Fabric AbstractVillager mixin
 * calls the trade bridge at the end of notifyTrade, played here the same way) and over server
 * ticks.
 */
class VillagerTradeHooksTest {
    /**
     * JUnit gives each test a fresh directory. The last test reopens the same directory to load
     * the world it saved there.
     */
    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        // Runs after each test, pass or fail, so server state held by the packet handlers does not
        // carry into the next test's world.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void infiniteTradesRestoreTheTradedOfferAtOnceAndExhaustedOffersBeforeABrowserOpenedSession() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.trades.infinite_trades_enabled", "true"));
        Villager librarian = world.librarian();
        MerchantOffer traded = librarian.getOffers().get(0);
        MerchantOffer exhausted = librarian.getOffers().get(1);
        // Sold out before the screen opens. That shows whether this offer is restored at the trade
        // or only when a browser-opened session starts.
        exhausted.setToOutOfStock();
        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);

        // The trade happens while the trading screen opened above is still open.
        trade(librarian, traded);
        assertEquals(0, traded.getUses());
        assertTrue(exhausted.isOutOfStock());

        world.player.closeContainer();
        // The screen is closed first, so this request starts a new session opened from the
        // browser.
        VillagerOrdinancePacketHandlers.handleRequestOpenVillageTrade(world.player, new C2SRequestOpenVillageTradePayload(target(librarian), 16), world);
        assertEquals(0, exhausted.getUses());
        assertFalse(exhausted.isOutOfStock());
    }

    @Test
    void aSoldOutVillagerWithoutAWorkstationIsRestockedAndNotAgainWithinTheInterval() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.trades.forced_restocks_enabled", "true"));
        Villager librarian = world.librarian();
        MerchantOffer offer = librarian.getOffers().get(0);
        // No lectern is linked here, so only the forced-restock setting can bring the stock back.
        sellOut(librarian, offer);
        world.tick();
        assertEquals(0, offer.getUses());

        sellOut(librarian, offer);
        // These 20 ticks fall inside the restock interval, so the second sell-out stays out of
        // stock.
        tick(world, 20);
        assertTrue(offer.isOutOfStock());
    }

    @Test
    void aRestockResetsDemandToZeroOrDropsOnlyTheRiseAsTheModeSays() {
        // RESET_TO_ZERO leaves both the sold-out and the untraded offer at demand 0.
        assertEquals(List.of(0, 0), demandAfterRestock("RESET_TO_ZERO"));
        // The untraded offer's demand fell at the restock; that drop is kept.
        assertEquals(List.of(0, -16), demandAfterRestock("CLEAR_POSITIVE_ONLY"));
    }

    @Test
    void seamlessLevelUpsLevelTheVillagerRightAfterTheTradeInsteadOfFortyTicksLater() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.trades.seamless_instant_level_ups_enabled", "true"));
        Villager librarian = world.librarian();
        // Xp one below the level 1 threshold, so the single trade's xp crosses into level 2.
        librarian.setVillagerXp(VillagerData.getMaxXpPerLevel(1) - 1);
        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);

        trade(librarian, librarian.getOffers().get(0));
        // A single tick after the trade is enough: the villager is at level 2, has regeneration,
        // and the player has been sent the new 4-offer list.
        world.tick();
        assertEquals(2, librarian.getVillagerData().level());
        assertTrue(librarian.hasEffect(MobEffects.REGENERATION));
        assertEquals(4, world.player.getLastSentMerchantOffers().size());

        // The game's own delayed level-up was called off, so closing the screen brings no second one.
        world.player.closeContainer();
        // 41 ticks outlast the game's 40-tick delay, so a second level-up would show here if one
        // were still pending.
        tick(world, 41);
        assertEquals(2, librarian.getVillagerData().level());
    }

    @Test
    void periodicRerollsFollowAWorkSessionButNotDuringOrJustAfterTrading() {
        StandInServer world = new StandInServer(this.directory, Map.of("periodic_rerolls_enabled", "true"));
        Villager librarian = world.librarian();
        librarian.setOffers(barrierOffer());

        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);
        // This work session falls while the screen is open, so it must not reroll.
        workSession(world, librarian);
        world.player.closeContainer();
        // 30 ticks after closing is still just after trading, so the next session keeps the
        // barrier.
        tick(world, 30);
        workSession(world, librarian);
        assertEquals("minecraft:barrier", StandInServer.sellItemId(librarian.getOffers().get(0)));

        // 90 ticks after closing the wait is over, and this session rerolls.
        tick(world, 60);
        workSession(world, librarian);
        assertFalse(librarian.getOffers().stream().map(StandInServer::sellItemId).toList().contains("minecraft:barrier"));
    }

    @Test
    void aSeamlessLevelUpGivesEachOfferTheTradingPlayersDiscountOnce() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.trades.seamless_instant_level_ups_enabled", "true"));
        Villager librarian = world.librarian();
        // A single offer of its own lines up with no preview of the librarian's trades, so each
        // level-up prices the offers itself.
        librarian.setOffers(offers(new MerchantOffer(new ItemCost(Items.EMERALD, 10), Optional.empty(), new ItemStack(Items.BOOK), 0, 12, 1, 0.05F)));
        // Hero of the Village gives the trading player a discount, which shows as a negative
        // special price diff on each offer.
        world.player.addEffect(new MobEffectInstance(MobEffects.HERO_OF_THE_VILLAGE, 24000, 0));
        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);
        levelUp(world, librarian);
        List<Integer> discounts = librarian.getOffers().stream().map(MerchantOffer::getSpecialPriceDiff).toList();
        assertTrue(discounts.stream().allMatch(discount -> discount < 0));

        // The offers carry the discount into the next level-up, which prices them again.
        levelUp(world, librarian);
        // Only the leading offers are compared, because the level-up adds the new tier's offers
        // after them. Each old offer must keep the same discount and not gain it a second time.
        assertEquals(discounts, librarian.getOffers().stream().map(MerchantOffer::getSpecialPriceDiff).toList().subList(0, discounts.size()));
    }

    @Test
    void inAPlayedWorldPeriodicRerollsAndForcedRestocksComeOnceTheirIntervalsHavePassed() {
        Map<String, String> settings = Map.of(
            "periodic_rerolls_enabled", "true",
            "periodic_reroll_interval_ticks", "100",
            "gameplay.trades.forced_restocks_enabled", "true",
            "gameplay.trades.forced_restock_interval_ticks", "100"
        );
        // The world was played for a while, so its game time is ahead of the next launch's ticks.
        StandInServer played = new StandInServer(this.directory, settings);
        // These 1000 ticks push the saved game time past the 100 ticks the reopened world runs
        // below.
        tick(played, 1000);
        // Saving writes that game time to the directory, so the second world loads it.
        played.server.saveEverything();

        StandInServer world = new StandInServer(this.directory, settings);
        Villager rerolling = world.librarian();
        // With a lectern linked and a work session at the current game time, this villager can
        // reroll.
        world.linkLectern(rerolling);
        rerolling.getBrain().setMemory(MemoryModuleType.LAST_WORKED_AT_POI, world.level.getGameTime());
        rerolling.setOffers(barrierOffer());
        Villager soldOut = world.librarian();
        MerchantOffer offer = soldOut.getOffers().get(0);
        sellOut(soldOut, offer);
        // The first sell-out is restocked on this tick. Selling out again sets up a restock that
        // has to wait for the interval.
        world.tick();
        sellOut(soldOut, offer);

        // 100 ticks equal both configured intervals, so the reroll and the second restock must
        // both have happened, even though the loaded game time started far ahead.
        tick(world, 100);
        assertFalse(rerolling.getOffers().stream().map(StandInServer::sellItemId).toList().contains("minecraft:barrier"));
        assertFalse(offer.isOutOfStock());
    }

    /**
     * Xp just short of the next level, then a trade that levels the villager up.
     */
    private static void levelUp(StandInServer world, Villager villager) {
        // Reads the current level on every call, so calling this twice climbs one level each time.
        villager.setVillagerXp(VillagerData.getMaxXpPerLevel(villager.getVillagerData().level()) - 1);
        trade(villager, villager.getOffers().get(0));
        world.tick();
    }

    /**
     * The trade goes through, and at its end the mixin hands it to the bridge.
     */
    private static void trade(Villager villager, MerchantOffer offer) {
        // notifyTrade comes first because it counts the use on the offer. The bridge then runs on
        // the updated offer, in the same order the game uses.
        villager.notifyTrade(offer);
        VillagerTradeExecutionBridge.handleTradeExecuted(villager, offer);
    }

    private static void sellOut(Villager villager, MerchantOffer offer) {
        // Stops only once the offer reports out of stock, so no setting may put uses back during
        // trade while this loop runs.
        while (!offer.isOutOfStock()) {
            trade(villager, offer);
        }
    }

    /**
     * The villager works at its job site, as the game records it, and a tick passes.
     */
    private static void workSession(StandInServer world, Villager villager) {
        villager.getBrain().setMemory(MemoryModuleType.LAST_WORKED_AT_POI, world.level.getGameTime());
        world.tick();
    }

    /**
     * Demand of a sold-out and an untraded offer (16 uses each) after a forced restock.
     */
    private List<Integer> demandAfterRestock(String mode) {
        StandInServer world = new StandInServer(this.directory, Map.of(
            "gameplay.trades.forced_restocks_enabled", "true",
            "gameplay.trades.reset_demand_on_restock", "true",
            "gameplay.trades.restock_demand_reset_mode", mode
        ));
        Villager villager = world.librarian();
        // Both offers allow 16 uses. The first is traded 16 times and the second never.
        MerchantOffer soldOut = new MerchantOffer(new ItemCost(Items.PAPER, 24), Optional.empty(), new ItemStack(Items.EMERALD), 0, 16, 2, 0.05F);
        MerchantOffer untraded = new MerchantOffer(new ItemCost(Items.BOOK, 4), Optional.empty(), new ItemStack(Items.EMERALD), 0, 16, 2, 0.05F);
        villager.setOffers(offers(soldOut, untraded));
        world.tick();
        sellOut(villager, soldOut);
        // This tick runs the forced restock, which sets uses back to 0.
        world.tick();
        assertEquals(0, soldOut.getUses());
        // The game's demand update adds uses and subtracts the remaining uses. The untraded offer
        // gets 0 + 0 - 16 = -16 and the sold-out one gets 0 + 16 - 0 = 16. Both modes clear the
        // 16, and only RESET_TO_ZERO also clears the -16.
        return List.of(soldOut.getDemand(), untraded.getDemand());
    }

    private static void tick(StandInServer world, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            world.tick();
        }
    }

    /**
     * One offer selling a barrier, which no profession sells, so any reroll replaces it.
     */
    private static MerchantOffers barrierOffer() {
        return offers(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BARRIER), 0, 12, 1, 0.05F));
    }

    private static MerchantOffers offers(MerchantOffer... offers) {
        // MerchantOffers is an ArrayList, so the varargs are copied into a list the villager can
        // hold and add to.
        MerchantOffers list = new MerchantOffers();
        list.addAll(List.of(offers));
        return list;
    }
}
