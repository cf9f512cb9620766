/*
 * Tests the values ZombieSiegeHandler and WanderingTraderSpawnChanceHandler return for the game's
 * rolls under the installed server config. Each test installs settings through the server schema
 * into the global VillagerOrdinanceConfigState, and the handlers read them from there. The
 * AfterEach hook restores defaults so settings do not leak between tests. The fake RandomSource
 * fails a test if a draw is made when none is expected, or if a draw uses any bound other than
 * 100.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Map;

import net.minecraft.util.RandomSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * What the siege and wandering trader spawner mixins put in place of the game's nextInt rolls.
 */
class SpawnRollHandlersTest {
    /**
     * Marks a source that must not be drawn from; nextInt(100) never returns -1, so this value
     * cannot clash with a real roll.
     */
    private static final int NO_DRAW = -1;

    @AfterEach
    void restoreDefaults() {
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
    }

    @Test
    void theSiegeNightRollStartsASiegeOnZeroAtTheConfiguredChance() {
        install(Map.of("zombie_siege_night_chance_percent", "40"));
        // At 40 percent a draw of 39 returns 0, which starts a siege, while a draw of 40 returns
        // 1. So draws 0 to 39 hit and 40 to 99 miss.
        assertEquals(0, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(39), 10));
        assertEquals(1, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(40), 10));
        // When the game's own bound is 0, the result is 1 at this chance without any draw.
        assertEquals(1, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(NO_DRAW), 0));

        // 0 and 100 percent, and disabled sieges, are decided without a draw.
        install(Map.of("zombie_siege_night_chance_percent", "100"));
        // At 100 percent the result is 0 without a draw.
        assertEquals(0, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(NO_DRAW), 10));
        install(Map.of("zombie_siege_night_chance_percent", "0"));
        // At 0 percent the result is 1 without a draw.
        assertEquals(1, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(NO_DRAW), 10));
        install(Map.of("zombie_sieges_enabled", "false", "zombie_siege_night_chance_percent", "100"));
        // Disabled sieges give 1 even with the chance set to 100.
        assertEquals(1, ZombieSiegeHandler.resolveSiegeNightRoll(drawing(NO_DRAW), 10));
    }

    @Test
    void theWanderingTraderOneInTenRollTakesTheConfiguredBoundAndOtherRollsPassThrough() {
        install(Map.of("gameplay.villagers.wandering_trader_spawn_one_in_x_chance", "3"));
        // A game bound of 10 is replaced by the configured value of 3.
        assertEquals(3, WanderingTraderSpawnChanceHandler.resolveSpawnOneInXChance(10));
        // A different bound, here 48, comes back unchanged.
        assertEquals(48, WanderingTraderSpawnChanceHandler.resolveSpawnOneInXChance(48));
    }

    private static void install(Map<String, String> settings) {
        VillagerOrdinanceConfigState.installServerConfig(
                VillagerOrdinanceConfigSchemas.server().applyDraft(ServerConfigModel.defaults(), settings));
    }

    /**
     * Draws the value given for a bound of 100; with NO_DRAW any draw fails.
     */
    private static RandomSource drawing(int value) {
        return new RandomSource() {
            @Override
            public int nextInt(int bound) {
                // Fails the test if a draw happens where none is expected.
                assertNotEquals(NO_DRAW, value, "no roll is drawn");
                assertEquals(100, bound);
                return value;
            }

            @Override
            public double nextDouble() {
                // The handlers under test are expected to draw only through nextInt.
                throw new AssertionError("no double is drawn");
            }
        };
    }
}
