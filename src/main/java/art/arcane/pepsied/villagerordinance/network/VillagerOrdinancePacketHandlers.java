/*
 * Receives network payloads and game events and passes each to the server runtime or the client
 * sync state. Server-side entry points check their arguments for null, then take a registry lookup
 * from the player's server, the entity's level, or the server itself. They then call the matching
 * method on one shared static VillagerOrdinanceServerRuntime inside the compat layer's
 * serialization context. Client-bound handlers skip that context: they either push payload fields
 * into VillagerOrdinanceClientSyncState or return a payload field to the caller. The runtime's
 * state is handled through loadServerRuntime, saveServerRuntime and clearServerRuntime, and
 * tickServer reloads server config before each runtime tick.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SCancelVillageTradeRequestPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestDetrainPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestEmptyVillagerInventoryPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestNearestMatchRollbackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestVillageTradeBrowserPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStartAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStopAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CCycleStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2COpenVillagerInspectorPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPoiDebugStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPrepareMerchantOpenPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CStopReasonPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillageTradeBrowserStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillagerInfoStatePayload;
import art.arcane.pepsied.villagerordinance.network.server.ServerPacketSender;
import art.arcane.pepsied.villagerordinance.network.server.VillagerOrdinanceServerRuntime;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

/**
 * Static-only class: every entry point is a static method, and the private constructor keeps it
 * from being created.
 */
public final class VillagerOrdinancePacketHandlers
{
	/**
	 * One runtime is shared by every handler, every player and every level, and it lasts as long
	 * as this class. clearServerRuntime calls clear() on this same object instead of replacing it,
	 * so any state it holds is reset only through that call.
	 */
	private static final VillagerOrdinanceServerRuntime SERVER_RUNTIME =
		new VillagerOrdinanceServerRuntime();

	/**
	 * No instances: all members are static and share SERVER_RUNTIME.
	 */
	private VillagerOrdinancePacketHandlers()
	{
	}

	/**
	 * Each server-bound payload handler follows this shape. The null checks throw
	 * NullPointerException naming the argument before any runtime work starts, so a null never
	 * reaches SERVER_RUNTIME.
	 */
	public static void handleStartAutoCycle(
		ServerPlayer player,
		C2SStartAutoCyclePayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		// The registry lookup comes from the player's server, not the player's level. The runtime
		// call runs inside the compat serialization context, so any registry-aware encoding it
		// does can resolve against that lookup.
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleStartAutoCycle(player, payload, packetSender));
	}

	public static void handleStopAutoCycle(
		ServerPlayer player,
		C2SStopAutoCyclePayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleStopAutoCycle(player, payload, packetSender));
	}

	public static void handleUpdateConditionTree(
		ServerPlayer player,
		C2SUpdateConditionTreePayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleUpdateConditionTree(player, payload, packetSender));
	}

	/**
	 * Unlike most payload handlers, this one takes no packet sender, and the runtime call gets
	 * only the player and the payload.
	 */
	public static void handleUpdateViewPreferences(ServerPlayer player, C2SUpdateViewPreferencesPayload payload)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleUpdateViewPreferences(player, payload));
	}

	/**
	 * Forwards a detrain request, with the packet sender, to the runtime.
	 */
	public static void handleRequestDetrain(
		ServerPlayer player,
		C2SRequestDetrainPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestDetrain(player, payload, packetSender));
	}

	public static void handleRequestManualReroll(
		ServerPlayer player,
		C2SRequestManualRerollPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestManualReroll(player, payload, packetSender));
	}

	public static void handleRequestNearestMatchRollback(
		ServerPlayer player,
		C2SRequestNearestMatchRollbackPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestNearestMatchRollback(player, payload, packetSender));
	}

	/**
	 * Forwards a villager pickup request. The matching placement later arrives through
	 * handlePickedVillagerPlaced, which has no player and instead takes its registry lookup from
	 * the villager's level.
	 */
	public static void handleRequestPickupVillager(
		ServerPlayer player,
		C2SRequestPickupVillagerPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestPickupVillager(player, payload, packetSender));
	}

	public static void handleRequestEmptyVillagerInventory(
		ServerPlayer player,
		C2SRequestEmptyVillagerInventoryPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestEmptyVillagerInventory(player, payload, packetSender));
	}

	public static void handleRequestTakeVillagerInventoryStack(
		ServerPlayer player,
		C2SRequestTakeVillagerInventoryStackPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestTakeVillagerInventoryStack(player, payload, packetSender));
	}

	public static void handleRequestPoiAction(
		ServerPlayer player,
		C2SRequestPoiActionPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestPoiAction(player, payload, packetSender));
	}

	/**
	 * Forwards an enchantment-based villager search, with the sender, so the runtime can reply to
	 * this player.
	 */
	public static void handleLocateVillagersByEnchantment(
		ServerPlayer player,
		C2SLocateVillagersByEnchantmentPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleLocateVillagersByEnchantment(player, payload, packetSender));
	}

	public static void handleRequestVillageTradeBrowser(
		ServerPlayer player,
		C2SRequestVillageTradeBrowserPayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestVillageTradeBrowser(player, payload, packetSender));
	}

	/**
	 * The payload is only checked for null and is not passed on: the runtime cancels the pending
	 * village trade request using the player alone.
	 */
	public static void handleCancelVillageTradeRequest(
		ServerPlayer player,
		C2SCancelVillageTradeRequestPayload payload)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleCancelVillageTradeRequest(player));
	}

	public static void handleRequestOpenVillageTrade(
		ServerPlayer player,
		C2SRequestOpenVillageTradePayload payload,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(payload, "payload");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleRequestOpenVillageTrade(player, payload, packetSender));
	}

	/**
	 * Returns the runtime's InteractionResult unchanged through the Supplier overload of
	 * withSerializationContext. This is the value the interaction hook that calls this method
	 * receives.
	 */
	public static InteractionResult handleVillagerInteraction(
		ServerPlayer player,
		InteractionHand hand,
		Villager villager,
		ServerPacketSender packetSender)
	{
		Objects.requireNonNull(player, "player");
		Objects.requireNonNull(hand, "hand");
		Objects.requireNonNull(villager, "villager");
		Objects.requireNonNull(packetSender, "packetSender");
		return withSerializationContext(
			serverRegistryLookup(player),
			() -> SERVER_RUNTIME.handleVillagerInteraction(player, hand, villager, packetSender));
	}

	/**
	 * No player is involved, so the registry lookup comes from the villager's own level. The
	 * Optional itself must be non-null, but it may be empty, and it is passed on as is.
	 */
	public static void handlePickedVillagerPlaced(Villager villager, Optional<VillagerPersistentState> persistentState)
	{
		Objects.requireNonNull(villager, "villager");
		Objects.requireNonNull(persistentState, "persistentState");
		withSerializationContext(
			villager.level().registryAccess(),
			() -> SERVER_RUNTIME.handlePickedVillagerPlaced(villager, persistentState));
	}

	/**
	 * Runs once per call with the server's registry lookup. The config hot reload happens before
	 * the runtime tick, so a tick always sees whatever server config the reload check produced in
	 * that same call.
	 */
	public static void tickServer(MinecraftServer server, ServerPacketSender packetSender)
	{
		Objects.requireNonNull(server, "server");
		Objects.requireNonNull(packetSender, "packetSender");
		withSerializationContext(
			server.registryAccess(),
			() ->
			{
				// The config reload runs inside the serialization context too, so a reload that
				// decodes registry-bound values has the server's lookup available.
				VillagerOrdinanceConfigFiles.hotReloadServerConfigIfNeeded();
				SERVER_RUNTIME.tick(server, packetSender);
			});
	}

	/**
	 * Only the villager and the hook are null-checked. The two boolean flags go to the runtime
	 * unchanged, and this method applies no policy of its own.
	 */
	public static void handleVillagerLoad(
		Villager villager,
		NitwitPolicyHook hook,
		boolean newNitwitWouldAppear,
		boolean preventionAllowed)
	{
		Objects.requireNonNull(villager, "villager");
		Objects.requireNonNull(hook, "hook");
		withSerializationContext(
			villager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleVillagerLoad(villager, hook, newNitwitWouldAppear, preventionAllowed));
	}

	/**
	 * Paired with handleVillagerLoad, and like it, takes the registry lookup from the villager's
	 * level.
	 */
	public static void handleVillagerUnload(Villager villager)
	{
		Objects.requireNonNull(villager, "villager");
		withSerializationContext(
			villager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleVillagerUnload(villager));
	}

	/**
	 * previousVillagerLevel is forwarded without any range check. Comparing it with the villager's
	 * current level is left to the runtime.
	 */
	public static void handleVillagerCareerLevelIncrease(Villager villager, int previousVillagerLevel)
	{
		Objects.requireNonNull(villager, "villager");
		withSerializationContext(
			villager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleVillagerCareerLevelIncrease(villager, previousVillagerLevel));
	}

	/**
	 * Wandering trader load, spawn attempt and unload follow the same pattern as the villager
	 * events, each with the registry lookup of the entity's or the given level.
	 */
	public static void handleWanderingTraderLoad(WanderingTrader wanderingTrader)
	{
		Objects.requireNonNull(wanderingTrader, "wanderingTrader");
		withSerializationContext(
			wanderingTrader.level().registryAccess(),
			() -> SERVER_RUNTIME.handleWanderingTraderLoad(wanderingTrader));
	}

	/**
	 * The level is null-checked but successfulSpawn is not interpreted here, so failed attempts
	 * reach the runtime as well as successful ones.
	 */
	public static void handleWanderingTraderSpawnAttempt(ServerLevel level, boolean successfulSpawn)
	{
		Objects.requireNonNull(level, "level");
		withSerializationContext(
			level.registryAccess(),
			() -> SERVER_RUNTIME.handleWanderingTraderSpawnAttempt(level, successfulSpawn));
	}

	public static void handleWanderingTraderUnload(WanderingTrader wanderingTrader)
	{
		Objects.requireNonNull(wanderingTrader, "wanderingTrader");
		withSerializationContext(
			wanderingTrader.level().registryAccess(),
			() -> SERVER_RUNTIME.handleWanderingTraderUnload(wanderingTrader));
	}

	/**
	 * Returns the runtime's Optional as is. The caller gets back whatever ZombieVillager the
	 * runtime chose to produce, or an empty Optional.
	 */
	public static Optional<ZombieVillager> handleVillagerFatalZombieAttack(Villager villager, Zombie zombie)
	{
		Objects.requireNonNull(villager, "villager");
		Objects.requireNonNull(zombie, "zombie");
		return withSerializationContext(
			villager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleVillagerFatalZombieAttack(villager, zombie));
	}

	/**
	 * Zombie villager load and unload take their registry lookup from the zombie villager's level,
	 * like the other entity events.
	 */
	public static void handleZombieVillagerLoad(ZombieVillager zombieVillager)
	{
		Objects.requireNonNull(zombieVillager, "zombieVillager");
		withSerializationContext(
			zombieVillager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleZombieVillagerLoad(zombieVillager));
	}

	public static void handleZombieVillagerUnload(ZombieVillager zombieVillager)
	{
		Objects.requireNonNull(zombieVillager, "zombieVillager");
		withSerializationContext(
			zombieVillager.level().registryAccess(),
			() -> SERVER_RUNTIME.handleZombieVillagerUnload(zombieVillager));
	}

	/**
	 * Load and save both use the server-wide registry lookup, so persisted data is read and
	 * written against the same registries.
	 */
	public static void loadServerRuntime(MinecraftServer server)
	{
		Objects.requireNonNull(server, "server");
		withSerializationContext(server.registryAccess(), () -> SERVER_RUNTIME.loadPersistentState(server));
	}

	public static void saveServerRuntime(MinecraftServer server)
	{
		Objects.requireNonNull(server, "server");
		withSerializationContext(server.registryAccess(), () -> SERVER_RUNTIME.savePersistentState(server));
	}

	/**
	 * The only server entry point that needs no server and skips the serialization context. It
	 * resets the shared runtime's state in place and logs at debug level.
	 */
	public static void clearServerRuntime()
	{
		SERVER_RUNTIME.clear();
		VillagerOrdinance.LOGGER.debug("Cleared Villager Ordinance server runtime state");
	}

	/**
	 * The handlers from here on take client-bound payloads. They run without a serialization
	 * context and either hand payload fields to VillagerOrdinanceClientSyncState or return them.
	 */
	public static void handleTradeViewState(S2CTradeViewStatePayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.applyTradeViewState(payload.tradeViewState());
	}

	/**
	 * Forwards the payload's cycle view state to the client sync state.
	 */
	public static void handleCycleState(S2CCycleStatePayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.applyCycleViewState(payload.cycleViewState());
	}

	public static void handlePoiDebugState(S2CPoiDebugStatePayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.applyPoiDebugState(payload.poiDebugState());
	}

	public static void handleVillagerInfoState(S2CVillagerInfoStatePayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.applyVillagerInfoState(payload.villagerInfoState());
	}

	/**
	 * Touches no client state: the inspector target is returned for the caller to act on.
	 */
	public static VillagerTarget handleOpenVillagerInspector(S2COpenVillagerInspectorPayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		return payload.villager();
	}

	/**
	 * Forwards the villager, the container id and the remote validity bypass flag together, so the
	 * client sync state holds all three before the merchant screen opens.
	 */
	public static void handlePrepareMerchantOpen(S2CPrepareMerchantOpenPayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.prepareMerchantOpen(
			payload.villager(),
			payload.containerId(),
			payload.remoteValidityBypass());
	}

	/**
	 * The villager target and the stop state are forwarded as a pair.
	 */
	public static void handleStopReason(S2CStopReasonPayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		VillagerOrdinanceClientSyncState.applyStopState(payload.villager(), payload.stopState());
	}

	/**
	 * Returns the browser state to the caller without storing it in the client sync state.
	 */
	public static VillageTradeBrowserState handleVillageTradeBrowserState(S2CVillageTradeBrowserStatePayload payload)
	{
		Objects.requireNonNull(payload, "payload");
		return payload.state();
	}

	/**
	 * Throws NullPointerException with the message "server" if the player's level returns no
	 * server.
	 */
	private static HolderLookup.Provider serverRegistryLookup(ServerPlayer player)
	{
		return Objects.requireNonNull(player.level().getServer(), "server").registryAccess();
	}

	/**
	 * Overload for actions with no result. It passes the lookup and the action to the compat layer
	 * and returns nothing.
	 */
	private static void withSerializationContext(HolderLookup.Provider registryLookup, Runnable action)
	{
		Minecraft12111Compat.withSerializationContext(registryLookup, action);
	}

	/**
	 * Overload for actions that yield a value, used by handleVillagerInteraction and
	 * handleVillagerFatalZombieAttack to pass the runtime's result back through the compat layer.
	 */
	private static <T> T withSerializationContext(HolderLookup.Provider registryLookup, Supplier<T> action)
	{
		return Minecraft12111Compat.withSerializationContext(registryLookup, action);
	}
}
