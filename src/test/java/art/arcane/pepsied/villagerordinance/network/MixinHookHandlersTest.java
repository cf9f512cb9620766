/*
 * Tests two server hooks without the mixins in between: the check that decides whether a player's
 * open trade menu stays valid for a given villager, and the report of a wandering trader spawn
 * attempt that sets the next visit chance. Each test builds a fresh world over the JUnit temporary
 * directory with no config overrides. It then calls the hook and asserts on the access decision or
 * on the stored trader data.
 */
package art.arcane.pepsied.villagerordinance.network;

import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.saveddata.WanderingTraderData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the merchant menu and wandering trader spawner mixins call, driven directly.
 */
class MixinHookHandlersTest {
    @TempDir
    Path directory;

    @Test
    void anApprovedRemoteSessionKeepsOnlyThatVillagersTradeMenuValid() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        Villager other = world.librarian();
        librarian.openTradingScreen(world.player, librarian.getDisplayName(), 1);
        int containerId = world.player.containerMenu.containerId;
        UUID playerId = world.player.getUUID();
        // Opening the trade screen grants nothing by itself, because no approval is recorded for
        // this player yet.
        assertFalse(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));

        // Approved before the menu's id is known, any menu passes.
        RemoteMerchantValidityAccess.approveServerPending(playerId, target(librarian));
        assertTrue(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
        // Once an approval carries a container id, only a menu with that id passes. The open
        // menu's id is containerId, so containerId + 1 is refused.
        RemoteMerchantValidityAccess.approveServer(playerId, target(librarian), containerId + 1);
        assertFalse(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
        RemoteMerchantValidityAccess.approveServer(playerId, target(librarian), containerId);
        assertTrue(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
        // Approval is per villager. The second librarian was never approved, so it stays refused
        // while the first is allowed.
        assertFalse(RemoteMerchantValidityAccess.allows(world.player, other.getUUID()));

        // Clearing by villager id drops the approval, whatever menu id it was bound to.
        RemoteMerchantValidityAccess.clearServerVillager(librarian.getUUID());
        assertFalse(RemoteMerchantValidityAccess.allows(world.player, librarian.getUUID()));
    }

    @Test
    void aReportedSpawnResetsTheVisitChanceWhereAMissRaisesIt() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        WanderingTraderData traderData = world.server.getDataStorage().computeIfAbsent(WanderingTraderData.TYPE);
        // After one tick the stored chance reads 25, the base that the two cycles below are
        // measured from.
        world.tick();
        assertEquals(25, traderData.spawnChance());

        // A cycle without a spawn raises the chance from 25 to 50, and a cycle with a reported
        // spawn brings it back to 25.
        endVisitCycle(world, traderData, false);
        assertEquals(50, traderData.spawnChance());
        endVisitCycle(world, traderData, true);
        assertEquals(25, traderData.spawnChance());
    }

    /**
     * The countdown runs out, and in the next tick the spawner makes its attempt and starts the
     * countdown again.
     */
    private static void endVisitCycle(StandInServer world, WanderingTraderData traderData, boolean spawned) {
        traderData.setSpawnDelay(1200);
        world.tick();
        traderData.setSpawnDelay(WanderingTraderData.DEFAULT_SPAWN_DELAY);
        world.server.tickServer(() -> true);
        // The outcome is reported here, before the handlers' own tick runs.
        VillagerOrdinancePacketHandlers.handleWanderingTraderSpawnAttempt(world.level, spawned);
        VillagerOrdinancePacketHandlers.tickServer(world.server, world);
    }
}
