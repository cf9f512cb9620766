/*
 * Runs the server's trade handlers against a world that holds a player and librarians. The tests
 * cover using a villager, manual rerolls, the auto cycle that rerolls over ticks until a condition
 * tree matches, nearest-match rollback and level-ups. Each test builds a world over the temporary
 * directory, optionally with server config overrides given as key paths and raw values. It calls a
 * handler with a client payload and reads back what went to the player: the last payload of a
 * type, all payloads of a type, or the last chat message. The handlers keep runtime state outside
 * any world, so that state is cleared after every test.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestNearestMatchRollbackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStartAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStopAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CCycleStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2COpenVillagerInspectorPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CStopReasonPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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

import static art.arcane.pepsied.villagerordinance.network.StandInServer.matcher;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketHandlersTradeJobsTest {
    /**
     * Matches any offer whose sold item is not empty, so any real offer counts. It is used where a
     * test only needs a trade view or a stored match.
     */
    private static final ConditionTreePayload ANY_SOLD_ITEM = tree(matcher(ConditionField.SELL_ITEM, ConditionComparison.IS_NOT_EMPTY));
    /**
     * Matches only an offer that sells a barrier, which a librarian's table never yields. A cycle
     * started with this tree therefore keeps rerolling until something else stops it.
     */
    private static final ConditionTreePayload SELLS_BARRIER = tree(matcher(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:barrier"));
    /**
     * Sent with every start request. Pacing in these tests comes from the server override of
     * gameplay.auto_cycle.tick_delay to 1, since the stop test already sees rerolls after two
     * ticks.
     */
    private static final CycleSettings CLIENT_CYCLE_SETTINGS = new CycleSettings(20, Integer.MAX_VALUE, Long.MAX_VALUE);

    @TempDir
    Path directory;

    /**
     * Handler state outside the world would otherwise carry a running cycle or a stored rollback
     * from one test into the next.
     */
    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void usingAVillagerSendsItsOffersWithTheLockedTiersAndAVillagerThatCannotTradeOpensTheInspector() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();

        // A villager that can trade is left to the game, which opens its trade screen.
        assertEquals(InteractionResult.PASS, VillagerOrdinancePacketHandlers.handleVillagerInteraction(world.player, InteractionHand.MAIN_HAND, librarian, world));
        // The test opens the screen itself, as the game would after PASS, and the heartbeat then
        // makes the server answer with a trade view.
        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);
        world.heartbeat(librarian, false, false, ANY_SOLD_ITEM);

        TradeViewState view = world.last(S2CTradeViewStatePayload.class).tradeViewState();
        assertEquals(target(librarian), view.villager());
        // The visible offers are the villager's current offers, in the same order.
        assertEquals(librarian.getOffers().stream().map(StandInServer::sellItemId).toList(), view.visibleOffers().stream().map(offer -> offer.sellItem().itemId()).toList());
        // A new librarian is at level 1, so the locked preview covers levels 2 to 5 with two
        // offers each, which makes eight entries.
        assertEquals(List.of(2, 2, 3, 3, 4, 4, 5, 5), view.lockedOffers().stream().map(offer -> offer.meta().tier()).toList());
        assertTrue(world.sent(S2COpenVillagerInspectorPayload.class).isEmpty());

        // A baby cannot trade, so the handler consumes the use and sends the inspector instead of
        // leaving the use to the game.
        Villager baby = world.librarian();
        baby.setBaby(true);
        assertEquals(InteractionResult.CONSUME, VillagerOrdinancePacketHandlers.handleVillagerInteraction(world.player, InteractionHand.MAIN_HAND, baby, world));
        assertEquals(target(baby), world.last(S2COpenVillagerInspectorPayload.class).villager());
    }

    @Test
    void aManualRerollReplacesTheOffersUnlessTheVillagerHasTradedAndTheConfigForbidsIt() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        // These offers never come from a librarian's table, so once the reroll has run, the
        // barrier's absence shows that the list was replaced.
        librarian.setOffers(barrierOffers());

        reroll(world, librarian);
        assertFalse(librarian.getOffers().stream().map(StandInServer::sellItemId).toList().contains("minecraft:barrier"));
        // A level-1 librarian rerolls to two fresh offers.
        assertEquals(2, world.last(S2CTradeViewStatePayload.class).tradeViewState().visibleOffers().size());
        assertEquals("Rerolled the villager's trades.", world.lastMessage());

        librarian.setOffers(barrierOffers());
        // Xp of 3 counts as having traded. Under the default config the reroll is refused, and the
        // barrier offer stays first.
        librarian.setVillagerXp(3);
        reroll(world, librarian);
        assertEquals("Rerolls are disabled for villagers that have already traded.", world.lastMessage());
        assertEquals("minecraft:barrier", StandInServer.sellItemId(librarian.getOffers().get(0)));

        // A second world in the same directory, with the override that allows rerolls after
        // trading. The same traded state is now rerolled.
        StandInServer allowing = new StandInServer(this.directory, Map.of("gameplay.trades.allow_rerolls_after_trading", "true"));
        Villager traded = allowing.librarian();
        traded.setOffers(barrierOffers());
        traded.setVillagerXp(3);
        reroll(allowing, traded);
        assertEquals("Rerolled the villager's trades.", allowing.lastMessage());
    }

    @Test
    void anAutoCycleRerollsOverTicksUntilALibrarianSellsTheWantedBookAndStopsWithThatReason() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.auto_cycle.tick_delay", "1"));
        Villager librarian = world.librarian();
        // Picks the first registered enchantment, in sorted order, that the librarian does not
        // already sell, so the pick is repeatable and the cycle must reroll at least once.
        // orElseThrow fails the test if every enchantment is already on offer.
        String wanted = Minecraft12111Compat.registeredEnchantmentIds().stream()
            .map(Identifier::toString)
            .sorted()
            .filter(id -> librarian.getOffers().stream().noneMatch(offer -> enchantmentIds(offer).contains(id)))
            .findFirst()
            .orElseThrow();
        // The tree asks for an enchanted book that carries the wanted enchantment and sits among
        // the visible offers, not the locked preview.
        ConditionTreePayload wantedBook = tree(
            matcher(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:enchanted_book"),
            matcher(ConditionField.SELL_ITEM_ENCHANTMENT, ConditionComparison.CONTAINS, wanted),
            matcher(ConditionField.VISIBILITY, ConditionComparison.EQUALS, "VISIBLE")
        );

        VillagerOrdinancePacketHandlers.handleStartAutoCycle(world.player, new C2SStartAutoCyclePayload(target(librarian), wantedBook, CLIENT_CYCLE_SETTINGS, false), world);
        assertTrue(world.last(S2CCycleStatePayload.class).cycleViewState().active());
        // Ticks until the first stop reason arrives. The cap of 2000 ticks ends the loop if
        // nothing ever matches, and the assertions below then fail.
        for (int tick = 0; tick < 2000 && world.sent(S2CStopReasonPayload.class).isEmpty(); tick++) {
            world.tick();
        }

        assertEquals(CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER, world.last(S2CStopReasonPayload.class).stopState().reason());
        CycleViewState stopped = world.last(S2CCycleStatePayload.class).cycleViewState();
        assertFalse(stopped.active());
        // At least one reroll happened, since the wanted enchantment was absent at the start.
        assertTrue(stopped.rerollsUsed() > 0);
        assertTrue(librarian.getOffers().stream().anyMatch(offer -> enchantmentIds(offer).contains(wanted)));
    }

    @Test
    void aStopRequestEndsARunningAutoCycle() {
        StandInServer world = new StandInServer(this.directory, Map.of("gameplay.auto_cycle.tick_delay", "1"));
        Villager librarian = world.librarian();
        VillagerOrdinancePacketHandlers.handleStartAutoCycle(world.player, new C2SStartAutoCyclePayload(target(librarian), SELLS_BARRIER, CLIENT_CYCLE_SETTINGS, false), world);
        // With a tick delay of 1, two ticks are enough for the cycle to reroll.
        world.tick();
        world.tick();
        assertTrue(world.last(S2CCycleStatePayload.class).cycleViewState().rerollsUsed() > 0);

        // A stop request is reported as SESSION_INVALIDATED, the same reason a trade produces in
        // the next test.
        VillagerOrdinancePacketHandlers.handleStopAutoCycle(world.player, new C2SStopAutoCyclePayload(target(librarian)), world);
        assertEquals(CycleViewState.CycleStopReason.SESSION_INVALIDATED, world.last(S2CStopReasonPayload.class).stopState().reason());
        assertFalse(world.last(S2CCycleStatePayload.class).cycleViewState().active());
        // Snapshots the serialized offers and the count of cycle payloads. The ticks below must
        // then leave both unchanged, which shows that nothing rerolls or reports after the stop.
        List<String> offersAtStop = offerTags(librarian);
        int payloadsAtStop = world.sent(S2CCycleStatePayload.class).size();
        world.tick();
        world.tick();
        assertEquals(offersAtStop, offerTags(librarian));
        assertEquals(payloadsAtStop, world.sent(S2CCycleStatePayload.class).size());
    }

    @Test
    void aTradeDuringAnAutoCycleStopsItAndTheRollbackOnStopLeavesTheTradedOffers() {
        StandInServer world = new StandInServer(this.directory, Map.of(
            "gameplay.auto_cycle.tick_delay", "1",
            "gameplay.auto_cycle.auto_rollback_to_nearest_match_on_stop", "true"
        ));
        Villager librarian = world.librarian();
        // Seeds barrier offers and sends a heartbeat with the barrier tree, so they are stored as
        // the nearest match. The reroll then moves away from them, leaving a rollback something to
        // restore.
        librarian.setOffers(barrierOffers());
        world.heartbeat(librarian, false, false, SELLS_BARRIER);
        reroll(world, librarian);
        VillagerOrdinancePacketHandlers.handleStartAutoCycle(world.player, new C2SStartAutoCyclePayload(target(librarian), SELLS_BARRIER, CLIENT_CYCLE_SETTINGS, false), world);
        world.tick();

        // The offers are captured after the trade and before the next tick, the tick in which the
        // cycle stops.
        librarian.notifyTrade(librarian.getOffers().get(0));
        List<String> tradedOffers = offerTags(librarian);
        world.tick();
        assertEquals(CycleViewState.CycleStopReason.SESSION_INVALIDATED, world.last(S2CStopReasonPayload.class).stopState().reason());
        // Even with rollback on stop enabled, the traded offers remain and are not replaced by the
        // stored barrier match.
        assertEquals(tradedOffers, offerTags(librarian));
    }

    @Test
    void aRollbackRestoresTheBestOffersSeenForTheTreeAndTheClearFormForgetsThem() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        librarian.setOffers(barrierOffers());
        // This heartbeat with the barrier tree records the barrier offers as the best match seen
        // for that tree.
        world.heartbeat(librarian, false, false, SELLS_BARRIER);
        List<String> bestOffers = offerTags(librarian);

        reroll(world, librarian);
        // The reroll has to change the offers, or the rollback below would show nothing.
        assertFalse(bestOffers.equals(offerTags(librarian)));
        VillagerOrdinancePacketHandlers.handleRequestNearestMatchRollback(world.player, new C2SRequestNearestMatchRollbackPayload(target(librarian), SELLS_BARRIER, false), world);
        assertEquals("Rolled back to the best stored nearest match.", world.lastMessage());
        assertEquals(bestOffers, offerTags(librarian));

        // With the last flag true the request clears the stored match instead of applying it, so
        // the next rollback finds nothing.
        VillagerOrdinancePacketHandlers.handleRequestNearestMatchRollback(world.player, new C2SRequestNearestMatchRollbackPayload(target(librarian), SELLS_BARRIER, true), world);
        assertEquals("Cleared the stored nearest-match rollback.", world.lastMessage());
        VillagerOrdinancePacketHandlers.handleRequestNearestMatchRollback(world.player, new C2SRequestNearestMatchRollbackPayload(target(librarian), SELLS_BARRIER, false), world);
        assertEquals("No nearest-match rollback is stored for this villager and profile yet.", world.lastMessage());
    }

    @Test
    void aLevelUpMakesThePreviewedLockedOffersTheRealOnes() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        // Keeps the tier-2 offers the preview promises, each reduced by trade() to sell item, both
        // buy items and base price.
        world.heartbeat(librarian, false, false, ANY_SOLD_ITEM);
        List<List<Object>> previewedTierTwo = world.last(S2CTradeViewStatePayload.class).tradeViewState().lockedOffers().stream()
            .filter(offer -> offer.meta().tier() == 2)
            .map(PacketHandlersTradeJobsTest::trade)
            .toList();

        // A trade that brings the villager to the next level's xp; the game levels it up 40 ticks later.
        librarian.setVillagerXp(VillagerData.getMaxXpPerLevel(1) - 1);
        // Xp one short of the level-1 maximum, plus this trade's xp, reaches level 2. The 41 ticks
        // that follow pass the game's wait by one tick.
        librarian.notifyTrade(librarian.getOffers().get(0));
        for (int tick = 0; tick < 41; tick++) {
            world.tick();
        }

        assertEquals(2, librarian.getVillagerData().level());
        world.heartbeat(librarian, false, false, ANY_SOLD_ITEM);
        List<OfferSnapshot> visible = world.last(S2CTradeViewStatePayload.class).tradeViewState().visibleOffers();
        // The real tier-2 offers equal the preview, and the villager now holds four offers, two
        // from each level.
        assertEquals(previewedTierTwo, visible.stream().filter(offer -> offer.meta().tier() == 2).map(PacketHandlersTradeJobsTest::trade).toList());
        assertEquals(4, librarian.getOffers().size());
    }

    private static void reroll(StandInServer world, Villager villager) {
        VillagerOrdinancePacketHandlers.handleRequestManualReroll(world.player, new C2SRequestManualRerollPayload(target(villager)), world);
    }

    /**
     * Two offers no librarian draws from its table: a barrier and a lead for emeralds.
     */
    private static MerchantOffers barrierOffers() {
        MerchantOffers offers = new MerchantOffers();
        // By the MerchantOffer constructor, each offer has 0 uses, a maximum of 12 uses, 1 xp and
        // a 0.05 price multiplier.
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BARRIER), 0, 12, 1, 0.05F));
        offers.add(new MerchantOffer(new ItemCost(Items.EMERALD, 2), Optional.empty(), new ItemStack(Items.LEAD), 0, 12, 1, 0.05F));
        return offers;
    }

    private static List<String> enchantmentIds(MerchantOffer offer) {
        // Enchantment ids on the offer's result item, as strings, so they compare with the
        // registry ids chosen in the cycle test.
        return Minecraft12111Compat.enchantmentIdsAndLevels(offer.getResult()).keySet().stream().map(Identifier::toString).toList();
    }

    private static List<String> offerTags(Villager villager) {
        // Serializes each offer with the level's registry access, giving one string per offer.
        // Equal lists then mean whole offers match, every serialized field included.
        return Minecraft12111Compat.withSerializationContext(
            villager.level().registryAccess(),
            () -> villager.getOffers().stream().map(offer -> Minecraft12111Compat.serializeMerchantOffer(offer).toString()).toList()
        );
    }

    private static List<Object> trade(OfferSnapshot offer) {
        // Previewed and real offers are compared on these four fields only.
        return List.of(offer.sellItem(), offer.firstBuyItem(), offer.secondBuyItem(), offer.basePrice());
    }
}
