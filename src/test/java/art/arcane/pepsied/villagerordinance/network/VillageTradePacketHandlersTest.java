/*
 * Exercises the trade browser, opening trades from a distance, and villager locate through
 * VillagerOrdinancePacketHandlers. Each test builds a StandInServer in its temporary directory
 * with config overrides for the case. Villagers are librarians moved to chosen x positions east or
 * west of the player at x 0.5, so every distance in the checks comes from those offsets. Requests
 * go straight to the handlers with the world as sender, and answers are read from the newest
 * captured payload of the expected type. Remote-trading tests advance the game with tick and watch
 * villager positions, the player's open menu and the remote validity check.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserEntry;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SCancelVillageTradeRequestPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestVillageTradeBrowserPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPrepareMerchantOpenPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillageTradeBrowserStatePayload;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The village trade browser, trading from it, and locate, driven through the packet handlers.
 */
class VillageTradePacketHandlersTest {
    /**
     * Long-range opening and the stuck fallback are both off, which leaves pathfinding as the only
     * way to reach a far villager. The fourth test switches pathfinding off explicitly, so it is
     * on here.
     */
    private static final Map<String, String> PATHFIND_ONLY = Map.of(
        "long_range_trading_disabled", "true",
        "long_range_trading_stuck_fallback_enabled", "false"
    );

    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theBrowserAnswersACardPerTradingVillagerWithinTheClampedRadiusOrNothingWhenSwitchedOff() {
        // The browser range is capped at 32 blocks.
        StandInServer world = new StandInServer(this.directory, Map.of("trade_browser_max_range_blocks", "32"));
        // Villagers at x 1.5, 20.5, 60.5 and 5.5. The one at 60.5 is past 32 blocks and never
        // listed; the one at 5.5 is made unemployed below.
        Villager near = world.librarian();
        Villager inRange = librarianAt(world, 20.5D);
        librarianAt(world, 60.5D);
        Villager unemployed = librarianAt(world, 5.5D);
        unemployed.setVillagerData(unemployed.getVillagerData().withProfession(
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE)
        ));
        // With no offers as well as no profession, this villager is left out even though it is in
        // range.
        unemployed.setOffers(new MerchantOffers());

        // A request for 300 blocks is clamped to the configured 32, and request id 7 is echoed
        // back.
        VillageTradeBrowserState state = browse(world, 300, 7L);
        assertEquals(List.of(7L, 32, 32), List.of(state.requestId(), state.radius(), state.maxRadius()));
        // Only the villagers at 1.5 and 20.5 get cards, in that order; the unemployed one is
        // skipped.
        assertEquals(List.of(target(near), target(inRange)), state.entries().stream().map(VillageTradeBrowserEntry::villager).toList());
        VillageTradeBrowserEntry card = state.entries().get(1);
        // The distance is 20 because the villager stands at x 20.5 and the player at 0.5.
        assertEquals(List.of("minecraft:librarian", 1, 20), List.of(card.professionId(), card.villagerLevel(), card.distanceBlocks()));
        assertEquals(inRange.getOffers().stream().map(StandInServer::sellItemId).toList(),
            card.visibleOffers().stream().map(offer -> offer.sellItem().itemId()).toList());
        assertTrue(card.canRequestTradeAction());

        // Below the smallest radius the request is raised to 8 blocks.
        assertEquals(List.of(target(near)), browse(world, 2, 8L).entries().stream().map(VillageTradeBrowserEntry::villager).toList());

        // A second server with the browser disabled on the same directory. Even a librarian in
        // reach produces no cards.
        StandInServer switchedOff = new StandInServer(this.directory, Map.of("trade_browser_disabled", "true"));
        switchedOff.librarian();
        assertTrue(browse(switchedOff, 64, 9L).entries().isEmpty());
    }

    @Test
    void withLongRangeTradingOnAClickOpensTheTradesAtOnceAndTheRemoteSessionStaysValidWhileTheVillagerComesNear() {
        // Default settings, so long-range trading is on.
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = librarianAt(world, 20.5D);

        requestOpen(world, librarian);
        // The cast fails unless the request opened a merchant menu at once.
        MerchantMenu menu = (MerchantMenu) world.player.containerMenu;
        S2CPrepareMerchantOpenPayload prepared = world.last(S2CPrepareMerchantOpenPayload.class);
        // The prepare payload names the villager and the id of the menu just opened, and it sets
        // the remote validity bypass.
        assertEquals(List.of(target(librarian), menu.containerId, true), List.of(prepared.villager(), prepared.containerId(), prepared.remoteValidityBypass()));
        assertSame(world.player, librarian.getTradingPlayer());

        // The remote session must stay allowed on every one of 60 ticks while the villager walks
        // closer.
        for (int tick = 0; tick < 60; tick++) {
            world.tick();
            assertTrue(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
        }
        // The trading player is kept near: the villager walked from 20 blocks to within 2.5.
        assertTrue(librarian.distanceToSqr(world.player) <= 6.25D, "distance² " + librarian.distanceToSqr(world.player));

        // Closing the menu must end the remote allowance by the next tick.
        world.player.closeContainer();
        world.tick();
        assertFalse(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
    }

    @Test
    void withOnlyPathfindingTheVillagerWalksOverAndTradesOnArrivalAndCancellingEndsTheCall() {
        StandInServer world = new StandInServer(this.directory, PATHFIND_ONLY);
        Villager called = librarianAt(world, 20.5D);
        Villager cancelled = librarianAt(world, -20.5D);

        // The villager starts at x -20.5; after 5 ticks it has moved toward the player, and after
        // the cancel it must stay put for 20 ticks.
        requestOpen(world, cancelled);
        tick(world, 5);
        double stoppedAt = cancelled.getX();
        assertTrue(stoppedAt > -20.0D, "x " + stoppedAt);
        VillagerOrdinancePacketHandlers.handleCancelVillageTradeRequest(world.player, new C2SCancelVillageTradeRequestPayload());
        tick(world, 20);
        assertEquals(stoppedAt, cancelled.getX());

        requestOpen(world, called);
        // Unlike the long-range case, the player keeps the inventory menu until the villager
        // arrives.
        assertSame(world.player.inventoryMenu, world.player.containerMenu);
        // While walking over, the called villager's browser card is marked as en route to the
        // viewer.
        assertTrue(browse(world, 64, 1L).entries().stream().filter(entry -> entry.villager().equals(target(called))).findFirst().orElseThrow().enRouteToViewer());
        // Ticks at most 100 times, stopping as soon as a prepare payload has been sent.
        for (int tick = 0; tick < 100 && world.sent(S2CPrepareMerchantOpenPayload.class).isEmpty(); tick++) {
            world.tick();
        }
        assertEquals(called.getUUID(), world.last(S2CPrepareMerchantOpenPayload.class).villager().villagerUuid());
        // With zero extra buffer, the villager must really be within interaction range of the
        // player.
        assertTrue(world.player.isWithinEntityInteractionRange(called, 0.0D));
        assertTrue(world.player.containerMenu instanceof MerchantMenu);
        // The cancelled villager did not start walking again after the other call.
        assertEquals(stoppedAt, cancelled.getX());
    }

    @Test
    void withLongRangeTradingAllOffOnlyAVillagerInReachOpens() {
        // Every long-range option is off, so only a villager already in reach can open.
        StandInServer world = new StandInServer(this.directory, Map.of(
            "long_range_trading_disabled", "true",
            "long_range_trading_pathfind_enabled", "false",
            "long_range_trading_stuck_fallback_enabled", "false"
        ));
        Villager far = librarianAt(world, 20.5D);
        Villager inReach = world.librarian();

        // The far villager is refused with a message; no menu opens, and it stays at x 20.5
        // through the ticks below.
        requestOpen(world, far);
        assertEquals("Long-range trading is disabled on this server.", world.lastMessage());
        assertSame(world.player.inventoryMenu, world.player.containerMenu);
        tick(world, 5);
        assertEquals(20.5D, far.getX());

        // The librarian at x 1.5 is in reach, so it opens with every long-range option off.
        requestOpen(world, inReach);
        assertEquals(target(inReach), world.last(S2CPrepareMerchantOpenPayload.class).villager());
    }

    @Test
    void locateAnswersTheVillagersWithinTheDistanceWhoseOffersOrProfessionMatch() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        // Any registered enchantment will do; the first one listed is used.
        Holder.Reference<Enchantment> enchantment = world.level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements().findFirst().orElseThrow();
        Villager bookSeller = world.librarian();
        // The first offer costs emeralds plus a book and sells an enchanted book; the second buys
        // paper for an emerald. Between them they cover the enchantment, first-buy, second-buy and
        // emerald queries.
        bookSeller.setOffers(offers(
            new MerchantOffer(new ItemCost(Items.EMERALD, 5), Optional.of(new ItemCost(Items.BOOK, 1)), book(enchantment), 0, 12, 5, 0.2F),
            new MerchantOffer(new ItemCost(Items.PAPER, 24), Optional.empty(), new ItemStack(Items.EMERALD), 0, 16, 2, 0.05F)
        ));
        // At x 10.5 the farmer takes one emerald for six bread.
        Villager farmer = librarianAt(world, 10.5D);
        farmer.setVillagerData(farmer.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.FARMER)));
        farmer.setOffers(offers(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BREAD, 6), 0, 12, 1, 0.05F)));
        Villager farAway = librarianAt(world, 60.5D);
        // A copy of the enchanted book offer at x 60.5, outside the radius of 50 but inside the
        // capped view distance.
        farAway.setOffers(offers(bookSeller.getOffers().get(0).copy()));

        String enchantmentId = enchantment.key().identifier().toString();
        assertEquals(List.of(target(bookSeller)), locate(world, VillagerLocateQueryType.ENCHANTMENT, enchantmentId, 50).matchingVillagers());
        // ITEM matches an emerald on either side of a trade: the book seller both takes and gives
        // one, and the farmer takes one.
        assertEquals(List.of(target(bookSeller), target(farmer)), locate(world, VillagerLocateQueryType.ITEM, "minecraft:emerald", 50).matchingVillagers());
        assertEquals(List.of(target(farmer)), locate(world, VillagerLocateQueryType.SELL_ITEM, "minecraft:bread", 50).matchingVillagers());
        assertEquals(List.of(target(bookSeller)), locate(world, VillagerLocateQueryType.FIRST_BUY_ITEM, "minecraft:paper", 50).matchingVillagers());
        assertEquals(List.of(target(bookSeller)), locate(world, VillagerLocateQueryType.SECOND_BUY_ITEM, "minecraft:book", 50).matchingVillagers());
        // Only the farmer matches; the other villagers are librarians.
        assertEquals(List.of(target(farmer)), locate(world, VillagerLocateQueryType.PROFESSION, "minecraft:farmer", 50).matchingVillagers());
        // The distance asked for is capped at the view distance (10 chunks here, 160 blocks).
        assertEquals(List.of(target(bookSeller), target(farAway)), locate(world, VillagerLocateQueryType.ENCHANTMENT, enchantmentId, 100000).matchingVillagers());

        // An unknown id is still an allowed query; it simply matches nobody.
        S2CLocateVillagersByEnchantmentPayload unknown = locate(world, VillagerLocateQueryType.ITEM, "minecraft:no_such_item", 50);
        assertTrue(unknown.allowed());
        assertEquals(List.of(), unknown.matchingVillagers());

        // With locate disabled, an answer is still sent, but it is marked not allowed and lists no
        // villagers.
        StandInServer switchedOff = new StandInServer(this.directory, Map.of("gameplay.villagers.trade_locate_requests_enabled", "false"));
        switchedOff.librarian();
        S2CLocateVillagersByEnchantmentPayload refused = locate(switchedOff, VillagerLocateQueryType.PROFESSION, "minecraft:librarian", 50);
        assertFalse(refused.allowed());
        assertEquals(List.of(), refused.matchingVillagers());
    }

    /**
     * A librarian standing the given number of blocks east of the player.
     */
    private static Villager librarianAt(StandInServer world, double x) {
        Villager villager = world.librarian();
        // Moved after librarian() has spawned and reported it; y and z stay level with the player.
        villager.setPos(x, 64.0D, 0.5D);
        return villager;
    }

    private static void tick(StandInServer world, int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            // Each world.tick runs one game tick and then the mod's end-of-tick handler.
            world.tick();
        }
    }

    private static VillageTradeBrowserState browse(StandInServer world, int radius, long requestId) {
        // Reads back the newest browser state, which this call must have just sent.
        VillagerOrdinancePacketHandlers.handleRequestVillageTradeBrowser(world.player, new C2SRequestVillageTradeBrowserPayload(radius, requestId), world);
        return world.last(S2CVillageTradeBrowserStatePayload.class).state();
    }

    private static void requestOpen(StandInServer world, Villager villager) {
        // Every open request carries the same fixed value 64.
        VillagerOrdinancePacketHandlers.handleRequestOpenVillageTrade(world.player, new C2SRequestOpenVillageTradePayload(target(villager), 64), world);
    }

    private static S2CLocateVillagersByEnchantmentPayload locate(StandInServer world, VillagerLocateQueryType type, String id, int radius) {
        // The fixed request id 3 and the query type must both come back in the answer.
        VillagerOrdinancePacketHandlers.handleLocateVillagersByEnchantment(world.player, new C2SLocateVillagersByEnchantmentPayload(type, id, radius, 3L), world);
        S2CLocateVillagersByEnchantmentPayload answer = world.last(S2CLocateVillagersByEnchantmentPayload.class);
        assertEquals(List.of(type, 3L), List.of(answer.queryType(), answer.requestId()));
        return answer;
    }

    private static MerchantOffers offers(MerchantOffer... offers) {
        // The offers keep the order they were passed in.
        MerchantOffers list = new MerchantOffers();
        list.addAll(List.of(offers));
        return list;
    }

    private static ItemStack book(Holder<Enchantment> enchantment) {
        // The enchantment goes under STORED_ENCHANTMENTS at level 1, the component enchanted books
        // carry, rather than as an applied enchantment.
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, 1);
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return book;
    }
}
