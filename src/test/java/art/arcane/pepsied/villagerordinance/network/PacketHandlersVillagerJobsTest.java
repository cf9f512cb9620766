/*
 * Exercises the villager job handlers (detraining, POI actions, taking and emptying a villager's
 * inventory, and saving and restoring the mod's state) by building a StandInServer per test and
 * calling VillagerOrdinancePacketHandlers directly with client-to-server payloads. Results are
 * checked on the villager, the player's inventory and chat, and the newest captured
 * server-to-client payload of each type. The handler runtime is static, so every test ends by
 * clearing it in stopServer. The persistence test also clears it partway through, then starts a
 * second server on the same directory.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestDetrainPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestEmptyVillagerInventoryPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPoiDebugStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillagerInfoStatePayload;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentSavedData;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static art.arcane.pepsied.villagerordinance.network.StandInServer.matcher;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketHandlersVillagerJobsTest {
    /**
     * A single IS_NOT_EMPTY matcher on the sold item, so any offer that sells something satisfies
     * it. Heartbeats pass it as the active condition tree, and the trade view payload read
     * afterwards comes from that update.
     */
    private static final ConditionTreePayload ANY_SOLD_ITEM = tree(matcher(ConditionField.SELL_ITEM, ConditionComparison.IS_NOT_EMPTY));
    /**
     * Three blocks west of the origin, opposite the lectern at x 3; it is used only as the target
     * of the HOME memory.
     */
    private static final BlockPos BED = new BlockPos(-3, 64, 0);

    /**
     * JUnit gives each test method a fresh directory, so config and world files never carry over
     * between tests. Servers created within one test share it.
     */
    @TempDir
    Path directory;

    @AfterEach
    void stopServer() {
        // clearServerRuntime resets static handler state, so one test's tracked villagers and
        // sessions cannot reach the next test.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void detrainTakesTheProfessionJobSiteLevelAndXpAway() {
        // An empty settings map leaves every server config value at its default.
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        world.linkLectern(librarian);
        // Level 2 and 15 xp make the reset to level 1 and 0 xp observable instead of matching the
        // spawn values.
        librarian.setVillagerData(librarian.getVillagerData().withLevel(2));
        librarian.setVillagerXp(15);

        // The world is also the ServerPacketSender, so the refreshed trade view lands in its
        // captured list.
        VillagerOrdinancePacketHandlers.handleRequestDetrain(world.player, new C2SRequestDetrainPayload(target(librarian)), world);

        assertTrue(librarian.getVillagerData().profession().is(VillagerProfession.NONE));
        assertEquals(1, librarian.getVillagerData().level());
        assertEquals(0, librarian.getVillagerXp());
        assertTrue(librarian.getOffers().isEmpty());
        assertFalse(librarian.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE));
        // linkLectern took the lectern; a count of 1 with HAS_SPACE at radius 0 shows detraining
        // released that claim.
        assertEquals(1L, world.level.getPoiManager().getCountInRange(type -> true, StandInServer.LECTERN, 0, PoiManager.Occupancy.HAS_SPACE));
        // The client must also be told the offers are gone, not only the server-side villager.
        assertTrue(world.last(S2CTradeViewStatePayload.class).tradeViewState().offers().isEmpty());
    }

    @Test
    void eachPoiActionChangesTheVillagersLinksAndThePoiAndInfoPanelsFollow() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        world.linkLectern(librarian);
        // A home POI at BED plus a HOME memory pointing at it give FORCE_UNLINK_BED something to
        // remove.
        world.level.getPoiManager().add(BED, BuiltInRegistries.POINT_OF_INTEREST_TYPE.getOrThrow(PoiTypes.HOME));
        librarian.getBrain().setMemory(MemoryModuleType.HOME, GlobalPos.of(Level.OVERWORLD, BED));
        librarian.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));

        // Both panels are visible, so the POI debug and villager info payloads read below must
        // have been sent.
        world.heartbeat(librarian, true, true, ANY_SOLD_ITEM);
        PoiDebugState poi = world.last(S2CPoiDebugStatePayload.class).poiDebugState();
        assertTrue(poi.hasValidJobSite());
        assertTrue(poi.workstationMatchesProfession());
        // With both a lectern and a bed linked, every PoiAction is offered, in declaration order.
        assertEquals(List.of(PoiDebugState.PoiAction.values()), poi.availableActions());
        VillagerInfoState info = world.last(S2CVillagerInfoStatePayload.class).villagerInfoState();
        assertEquals(target(librarian), info.villager());
        assertEquals("minecraft:bread", info.inventorySlots().get(0).itemId());
        assertEquals(3, info.inventorySlots().get(0).count());

        // Rescan and re-evaluation report success, and the checks after them show both links
        // survive.
        poiAction(world, librarian, PoiDebugState.PoiAction.FORCE_RESCAN);
        assertEquals("POI rescan applied.", world.lastMessage());
        poiAction(world, librarian, PoiDebugState.PoiAction.REEVALUATE_POI);
        assertEquals("POI re-evaluation applied.", world.lastMessage());
        assertTrue(librarian.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE));
        assertTrue(librarian.getBrain().hasMemoryValue(MemoryModuleType.HOME));

        // After the workstation is unlinked, the refreshed POI panel drops that action and still
        // offers the bed unlink.
        poiAction(world, librarian, PoiDebugState.PoiAction.FORCE_UNLINK_WORKSTATION);
        assertEquals("Unlink workstation applied.", world.lastMessage());
        assertFalse(librarian.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE));
        poi = world.last(S2CPoiDebugStatePayload.class).poiDebugState();
        assertFalse(poi.hasValidJobSite());
        assertEquals(List.of(PoiDebugState.PoiAction.FORCE_RESCAN, PoiDebugState.PoiAction.REEVALUATE_POI, PoiDebugState.PoiAction.FORCE_UNLINK_BED), poi.availableActions());

        poiAction(world, librarian, PoiDebugState.PoiAction.FORCE_UNLINK_BED);
        assertEquals("Unlink bed applied.", world.lastMessage());
        assertFalse(librarian.getBrain().hasMemoryValue(MemoryModuleType.HOME));
        assertEquals("No linked bed.", world.last(S2CPoiDebugStatePayload.class).poiDebugState().linkedBedDescription());
        // With no HOME memory left, a second bed unlink is refused with a message.
        poiAction(world, librarian, PoiDebugState.PoiAction.FORCE_UNLINK_BED);
        assertEquals("Unlink bed does not apply to this villager.", world.lastMessage());
    }

    @Test
    void oneStackCanBeTakenAndTheRestOfTheInventoryEmptiedIntoThePlayersInventory() {
        StandInServer world = new StandInServer(this.directory, Map.of());
        Villager librarian = world.librarian();
        // Slot 1 stays empty between the two stacks, so emptying after the bread is taken moves
        // exactly one stack.
        librarian.getInventory().setItem(0, new ItemStack(Items.BREAD, 3));
        librarian.getInventory().setItem(2, new ItemStack(Items.WHEAT, 5));

        takeStack(world, librarian, 0);
        // Only the fixed prefix of the message is checked.
        assertTrue(world.lastMessage().startsWith("Removed 3x "));
        assertEquals(3, world.player.getInventory().countItem(Items.BREAD));
        assertTrue(librarian.getInventory().getItem(0).isEmpty());
        takeStack(world, librarian, 0);
        assertEquals("That villager inventory slot is already empty.", world.lastMessage());
        // getContainerSize is one past the last valid index, the smallest out-of-range slot.
        takeStack(world, librarian, librarian.getInventory().getContainerSize());
        assertEquals("That villager inventory slot is out of range.", world.lastMessage());

        VillagerOrdinancePacketHandlers.handleRequestEmptyVillagerInventory(world.player, new C2SRequestEmptyVillagerInventoryPayload(target(librarian)), world);
        // Only the 5 wheat in slot 2 remain after the bread was taken, hence 1 stack and 5 items.
        assertEquals("Moved 1 stack(s) and 5 item(s) out of the villager inventory.", world.lastMessage());
        assertEquals(5, world.player.getInventory().countItem(Items.WHEAT));
        assertEquals(0, librarian.getInventory().countItem(Items.WHEAT));
        // A repeat on the emptied inventory gets the already-empty message rather than a zero
        // count.
        VillagerOrdinancePacketHandlers.handleRequestEmptyVillagerInventory(world.player, new C2SRequestEmptyVillagerInventoryPayload(target(librarian)), world);
        assertEquals("Villager inventory is already empty.", world.lastMessage());
    }

    @Test
    void stoppingTheServerSavesTheModsStateInTheLevelsSavedDataAndTheNextStartRestoresIt() {
        StandInServer first = new StandInServer(this.directory, Map.of());
        Villager librarian = first.librarian();
        // Both panels are hidden; only the trade view and its locked offers matter here.
        first.heartbeat(librarian, false, false, ANY_SOLD_ITEM);
        List<OfferSnapshot> lockedOffers = first.last(S2CTradeViewStatePayload.class).tradeViewState().lockedOffers();
        first.tick();

        // The mod's per-villager state goes into the level's saved data. The villager entity is
        // serialized separately, under the registry context, so the second server can load it.
        VillagerOrdinancePacketHandlers.saveServerRuntime(first.server);
        CompoundTag savedVillager = Minecraft12111Compat.withSerializationContext(
            first.server.registryAccess(),
            () -> Minecraft12111Compat.saveEntityWithoutId(librarian)
        );
        // Clearing the runtime plays the part of a server stop. The saved data must still hold
        // exactly this villager's UUID as its single entry.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
        assertEquals(
            List.of(librarian.getUUID()),
            VillagerPersistentSavedData.get(first.server).states().stream().map(VillagerPersistentState::villagerUuid).toList()
        );

        // A second server on the same directory must read the same single UUID from its saved
        // data.
        StandInServer second = new StandInServer(this.directory, Map.of());
        assertEquals(
            List.of(librarian.getUUID()),
            VillagerPersistentSavedData.get(second.server).states().stream().map(VillagerPersistentState::villagerUuid).toList()
        );
        // The villager is rebuilt from its saved tag, keeping its UUID, and reported through
        // handleVillagerLoad as on an entity load. The locked offers from the next heartbeat must
        // equal those from the first server.
        Villager reloaded = EntityType.VILLAGER.create(second.level, EntitySpawnReason.NATURAL);
        Minecraft12111Compat.withSerializationContext(second.server.registryAccess(), () -> Minecraft12111Compat.loadEntity(reloaded, savedVillager));
        second.level.addFreshEntity(reloaded);
        VillagerOrdinancePacketHandlers.handleVillagerLoad(reloaded, NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD, false, false);
        second.heartbeat(reloaded, false, false, ANY_SOLD_ITEM);
        assertEquals(lockedOffers, second.last(S2CTradeViewStatePayload.class).tradeViewState().lockedOffers());
    }

    private static void poiAction(StandInServer world, Villager villager, PoiDebugState.PoiAction action) {
        // Sends one POI action request for the villager, with the world as sender.
        VillagerOrdinancePacketHandlers.handleRequestPoiAction(world.player, new C2SRequestPoiActionPayload(target(villager), action), world);
    }

    private static void takeStack(StandInServer world, Villager villager, int slot) {
        // The slot is passed unchecked, so out-of-range indexes reach the handler.
        VillagerOrdinancePacketHandlers.handleRequestTakeVillagerInventoryStack(
            world.player,
            new C2SRequestTakeVillagerInventoryStackPayload(target(villager), slot),
            world
        );
    }
}
