/*
 * Tests the server handler for a villager pickup request and the picked-villager item that places
 * the villager back down. Each test builds its own StandInServer with a level, a player and
 * config, and calls the handler with a payload that targets a villager. On success the villager is
 * removed and a picked-villager stack appears in the player's main hand. Using that stack on a
 * block places a new villager carrying the old data and the mod's state. The item is registered
 * once for the class, and the server runtime is cleared after each test.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.item.PickedVillagerItem;
import art.arcane.pepsied.villagerordinance.item.VillagerOrdinanceItems;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentSavedData;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Bootstrap;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.trading.MerchantOffer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static art.arcane.pepsied.villagerordinance.network.StandInServer.matcher;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.target;
import static art.arcane.pepsied.villagerordinance.network.StandInServer.tree;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VillagerPickupPacketHandlersTest {
    /**
     * A condition tree that matches villagers selling enchanted books, attached to the villager
     * before pickup so it can be found again in the saved mod state.
     */
    private static final ConditionTreePayload SELLS_BOOKS = tree(matcher(ConditionField.SELL_ITEM, ConditionComparison.EQUALS, "minecraft:enchanted_book"));
    /**
     * Clicking the top face of this block places the villager at the block center above it, (4.5,
     * 64.0, 4.5).
     */
    private static final BlockPos GROUND = new BlockPos(4, 63, 4);

    @TempDir
    Path directory;

    /**
     * The loader registers the item at start-up; registration is once per game.
     */
    @BeforeAll
    static void registerPickedVillagerItem() {
        // Bootstrap runs first because the item registry must be initialised before it can be read
        // or written.
        Bootstrap.bootStrap();
        Identifier id = Identifier.fromNamespaceAndPath("villager_ordinance", "picked_villager");
        // An id that is already present is reused rather than registered a second time.
        Item item = BuiltInRegistries.ITEM.get(id).map(holder -> holder.value()).orElseGet(() -> Registry.register(
                BuiltInRegistries.ITEM, id, new PickedVillagerItem(new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id)))));
        VillagerOrdinanceItems.registerPickedVillagerItem(item);
    }

    @AfterEach
    void stopServer() {
        // Clears the handlers' static server runtime so the next test does not start with this
        // test's villager state.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void aPickedUpVillagerIsPlacedBackWithItsTradesEntityStateAndModState() {
        StandInServer game = new StandInServer(this.directory, Map.of());
        Villager villager = trainedLibrarian(game);
        // Offers are copied and serialized to strings before pickup, so the later comparison does
        // not rely on objects that belong to the removed villager.
        List<String> offers = Minecraft12111Compat.withSerializationContext(game.server.registryAccess(), () -> villager.getOffers().stream().map(MerchantOffer::copy).map(Minecraft12111Compat::serializeMerchantOffer).map(Object::toString).toList());
        // Gives the villager mod state holding SELLS_BOOKS, which is later checked to have been
        // carried over to the placed villager.
        game.heartbeat(villager, false, false, SELLS_BOOKS);

        VillagerOrdinancePacketHandlers.handleRequestPickupVillager(game.player, new C2SRequestPickupVillagerPayload(target(villager)), game);

        assertTrue(villager.isRemoved());
        ItemStack carried = game.player.getMainHandItem();
        assertSame(VillagerOrdinanceItems.pickedVillager(), carried.getItem());
        assertEquals("Bookkeeper", carried.getHoverName().getString());
        assertEquals("Picked up Bookkeeper.", game.lastMessage());

        // CONSUME shows the item placed a villager, and the hand is emptied as a result.
        assertEquals(InteractionResult.CONSUME, carried.getItem().useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, GROUND, Direction.UP)));

        assertTrue(game.player.getMainHandItem().isEmpty());
        Villager placed = game.level.getEntitiesOfClass(Villager.class, game.player.getBoundingBox().inflate(8.0D)).get(0);
        // The placed villager gets a new UUID, which is why the saved mod state is looked up by
        // the placed villager's UUID below.
        assertNotEquals(villager.getUUID(), placed.getUUID());
        assertEquals(List.of(4.5D, 64.0D, 4.5D), List.of(placed.getX(), placed.getY(), placed.getZ()));
        assertEquals(villager.getVillagerData(), placed.getVillagerData());
        // 37 xp and, further down, a reputation of 12 come from the values trainedLibrarian set.
        assertEquals(37, placed.getVillagerXp());
        assertEquals(offers, Minecraft12111Compat.withSerializationContext(game.server.registryAccess(), () -> placed.getOffers().stream().map(Minecraft12111Compat::serializeMerchantOffer).map(Object::toString).toList()));
        assertEquals(5, placed.getInventory().countItem(Items.BREAD));
        assertEquals(villager.getBrain().getMemory(MemoryModuleType.JOB_SITE), placed.getBrain().getMemory(MemoryModuleType.JOB_SITE));
        assertEquals(12, placed.getPlayerReputation(game.player));

        // The mod's state for it now names the placed villager, and is saved with the world so.
        VillagerOrdinancePacketHandlers.saveServerRuntime(game.server);
        VillagerPersistentState saved = VillagerPersistentSavedData.get(game.server).states().stream()
                .filter(state -> state.villagerUuid().equals(placed.getUUID())).findFirst().orElseThrow();
        assertEquals(SELLS_BOOKS, saved.storedConditionTree().orElseThrow());
        assertEquals(placed.getUUID(), saved.lockedTradeCache().orElseThrow().villagerUuid());
    }

    @Test
    void pickupNeedsTheSettingAndAnEmptyHandAndPlacingNeedsAFreeSpot() {
        // Pickup is switched off only for this first server.
        StandInServer game = new StandInServer(this.directory, Map.of("gameplay.villagers.villager_pickup_enabled", "false"));
        Villager villager = trainedLibrarian(game);
        C2SRequestPickupVillagerPayload pickup = new C2SRequestPickupVillagerPayload(target(villager));
        VillagerOrdinancePacketHandlers.handleRequestPickupVillager(game.player, pickup, game);
        assertEquals("Villager pickup is disabled on this server.", game.lastMessage());

        // The second server gets a subdirectory so it does not share files with the first.
        game = new StandInServer(this.directory.resolve("second"), Map.of());
        villager = trainedLibrarian(game);
        pickup = new C2SRequestPickupVillagerPayload(target(villager));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
        VillagerOrdinancePacketHandlers.handleRequestPickupVillager(game.player, pickup, game);
        assertEquals("Villager pickup requires an empty main hand.", game.lastMessage());
        // A refused pickup must leave the villager in the world.
        assertFalse(villager.isRemoved());

        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        VillagerOrdinancePacketHandlers.handleRequestPickupVillager(game.player, pickup, game);
        ItemStack carried = game.player.getMainHandItem();
        Item item = carried.getItem();
        // The villager would stand inside the player, so nothing is placed and the item is kept.
        BlockPos underPlayer = game.player.blockPosition().below();
        // Placing on the block under the player would put the villager inside the player, so useOn
        // fails.
        assertEquals(InteractionResult.FAIL, item.useOn(new UseOnContext(game.player, InteractionHand.MAIN_HAND, underPlayer, Direction.UP)));
        // After the failure the player still holds the very same stack, so the villager is not
        // lost.
        assertSame(carried, game.player.getMainHandItem());
        // A stack that carries no villager places nothing either.
        ItemStack blank = new ItemStack(item);
        // This context has no player and a new stack with no villager stored on it, and it must
        // still fail.
        assertEquals(InteractionResult.FAIL, item.useOn(new UseOnContext(game.level, null, InteractionHand.MAIN_HAND, blank, GROUND, Direction.UP)));
        // Neither failed use has placed a villager anywhere near the player.
        assertTrue(game.level.getEntitiesOfClass(Villager.class, game.player.getBoundingBox().inflate(8.0D)).isEmpty());
    }

    /**
     * A named level 2 librarian with xp, bread, a job site and a good word about the player.
     */
    private static Villager trainedLibrarian(StandInServer game) {
        // Each value set below is compared again on the placed villager: name, level, xp, bread
        // count, job site and reputation.
        Villager villager = game.librarian();
        villager.setCustomName(Component.literal("Bookkeeper"));
        villager.setVillagerData(villager.getVillagerData().withLevel(2));
        villager.setVillagerXp(37);
        villager.getInventory().setItem(0, new ItemStack(Items.BREAD, 5));
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(game.level.dimension(), new BlockPos(1, 64, 2)));
        villager.getGossips().add(game.player.getUUID(), GossipType.MINOR_POSITIVE, 12);
        return villager;
    }
}
