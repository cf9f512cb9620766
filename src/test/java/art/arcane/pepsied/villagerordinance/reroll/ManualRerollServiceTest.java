/*
 * Tests ManualRerollService.attempt against a ManualRerollPolicy. It covers whether a reroll
 * applies, the per-villager cooldown an applied reroll starts, and refusal when the server setting
 * is off. The service keeps cooldown state per villager between calls, and reset clears it. Every
 * request targets one fixed villager but carries a fresh random player UUID, so the cooldown
 * follows the villager and not the player.
 */
package art.arcane.pepsied.villagerordinance.reroll;

import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ManualRerollServiceTest {
    private static final VillagerTarget VILLAGER = new VillagerTarget(
        UUID.fromString("00000000-0000-0000-0000-00000000000c"),
        3,
        new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0)
    );
    /**
     * A single offer, enough to keep the offer list non-empty.
     */
    private static final OfferSnapshot PAPER = new OfferSnapshot(
        new OfferMeta(OfferVisibility.VISIBLE, 0, 1, 0),
        new ItemStackSnapshot("minecraft:emerald", 1, false),
        new ItemStackSnapshot("minecraft:paper", 24, false),
        new ItemStackSnapshot("minecraft:air", 0, true),
        List.of(),
        24,
        false,
        2
    );

    /**
     * JUnit creates a new test instance for each test method by default, so each test gets its own
     * service and cooldowns never carry over between tests.
     */
    private final ManualRerollService service = new ManualRerollService(new LockedTradeCacheService(), new TradeViewSyncService());

    @Test
    void aRerollStartsTheVillagersCooldownUntilItPassesOrTheVillagerIsReset() {
        // The 40 works as a cooldown in ticks. A reroll at tick 100 blocks until tick 140, so at
        // tick 120 the message reports 140 - 120 = 20 ticks left.
        ManualRerollPolicy policy = new ManualRerollPolicy(true, 40);
        assertTrue(service.attempt(request(100L, List.of(PAPER)), policy).applied());

        ManualRerollResult cooling = service.attempt(request(120L, List.of(PAPER)), policy);
        assertFalse(cooling.applied());
        assertEquals("Reroll is on cooldown for 20 more ticks.", cooling.message());
        // This applies at exactly tick 140 (100 + 40), so the villager is free again on the tick
        // the cooldown ends.
        assertTrue(service.attempt(request(140L, List.of(PAPER)), policy).applied());

        // The reroll at tick 140 would block until tick 180; reset drops that cooldown, so tick
        // 141 applies.
        service.reset(VILLAGER.villagerUuid());
        assertTrue(service.attempt(request(141L, List.of(PAPER)), policy).applied());
    }

    @Test
    void theServerConfigDecidesWhetherRerollsWorkAndAVillagerWithoutOffersIsRefused() {
        ServerConfigModel defaults = ServerConfigModel.defaults();
        // Default config with one gameplay key overridden through the server schema's draft, which
        // is the only difference from defaults.
        ServerConfigModel rerollsOff = VillagerOrdinanceConfigSchemas.server()
            .applyDraft(defaults, Map.of("gameplay.trades.manual_rerolls_enabled", "false"));

        ManualRerollResult disabled = service.attempt(request(0L, List.of(PAPER)), ManualRerollPolicy.fromGameplay(rerollsOff.gameplay()));
        assertFalse(disabled.applied());
        assertEquals("Manual rerolls are disabled on this server.", disabled.message());
        // This reroll applies at tick 0 right after the disabled attempt, so a refused attempt
        // left no cooldown behind.
        assertTrue(service.attempt(request(0L, List.of(PAPER)), ManualRerollPolicy.fromGameplay(defaults.gameplay())).applied());
        assertFalse(service.attempt(request(0L, List.of()), ManualRerollPolicy.fromGameplay(defaults.gameplay())).applied());
    }

    private static ManualRerollRequest request(long gameTick, List<OfferSnapshot> offers) {
        // Every request uses the same villager, a new random player UUID, the librarian profession
        // at level 1, and the given tick and offers.
        return ManualRerollRequest.create(VILLAGER, UUID.randomUUID(), "minecraft:librarian", 1, gameTick, offers, true);
    }
}
