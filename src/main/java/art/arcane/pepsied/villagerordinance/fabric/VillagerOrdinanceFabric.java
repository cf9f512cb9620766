/*
 * Connects the Fabric server side of the mod to the shared handlers in
 * VillagerOrdinancePacketHandlers. onInitialize runs its setup in a fixed order: it installs the
 * platform bridge, loads the server config, registers items, runs the common init and registers
 * network receivers, and only then hooks Fabric events. Entity load and unload events are sent to
 * handlers by entity type. Villagers get damage and death gates, and right-clicks on villagers and
 * zombie villagers are split between client-side prediction and server-side action. The lifecycle
 * hooks load the shared server runtime on start, tick it, save it while stopping and clear it once
 * stopped.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.fabric.network.FabricVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerBerryBushImmunityPolicy;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerLeadHandler;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerSpawnHandler;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerWeaknessBypassHandler;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;

public final class VillagerOrdinanceFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		PlatformServices.installPlatformBridge(new FabricPlatformBridge());
		VillagerOrdinanceConfigFiles.loadServerConfig();
		VillagerOrdinanceFabricItems.register();
		VillagerOrdinance.init();
		FabricVillagerOrdinanceNetworking.registerServerReceivers();

		// ZombieVillager extends Zombie, so zombie villagers enter this first branch and never
		// reach the Villager or WanderingTrader checks below.
		ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
			if (entity instanceof Zombie zombie) {
				Zombie normalizedZombie = ZombieVillagerSpawnHandler.normalizeFreshSpawnCandidate(zombie);
				// If normalization returns a different instance, this handler stops for the
				// original entity and does nothing with the returned one.
				if (normalizedZombie != zombie) {
					return;
				}

				// Plain zombies that pass normalization get no further handling; only zombie
				// villagers go on to the load handler.
				if (normalizedZombie instanceof ZombieVillager zombieVillager) {
					VillagerOrdinancePacketHandlers.handleZombieVillagerLoad(zombieVillager);
				}
				return;
			}

			if (entity instanceof Villager villager) {
				VillagerOrdinancePacketHandlers.handleVillagerLoad(villager, NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD, false, false);
			} else if (entity instanceof WanderingTrader wanderingTrader) {
				VillagerOrdinancePacketHandlers.handleWanderingTraderLoad(wanderingTrader);
			}
		});
		// The order of checks does not matter here because none of the three types is a subtype of
		// another.
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
			if (entity instanceof Villager villager) {
				VillagerOrdinancePacketHandlers.handleVillagerUnload(villager);
			} else if (entity instanceof WanderingTrader wanderingTrader) {
				VillagerOrdinancePacketHandlers.handleWanderingTraderUnload(wanderingTrader);
			} else if (entity instanceof ZombieVillager zombieVillager) {
				VillagerOrdinancePacketHandlers.handleZombieVillagerUnload(zombieVillager);
			}
		});
		// Returning false cancels the damage. Non-villagers always pass, and the policy is rebuilt
		// from the current gameplay config on every hit.
		ServerLivingEntityEvents.ALLOW_DAMAGE.register((entity, source, amount) -> {
			if (!(entity instanceof Villager)) {
				return true;
			}

			VillagerBerryBushImmunityPolicy bushImmunityPolicy = VillagerBerryBushImmunityPolicy.fromGameplay(
				VillagerOrdinanceConfigState.gameplay()
			);
			return !bushImmunityPolicy.blocks(source);
		});
		// Returning false cancels the death. A villager killed by a zombie dies only when the
		// handler returns an empty result, so any non-empty result keeps it alive.
		ServerLivingEntityEvents.ALLOW_DEATH.register((entity, source, amount) -> {
			if (entity instanceof Villager villager) {
				Entity attacker = source.getEntity();
				if (attacker instanceof Zombie zombie) {
					return VillagerOrdinancePacketHandlers.handleVillagerFatalZombieAttack(villager, zombie).isEmpty();
				}
			}
			return true;
		});
		// Fabric fires this callback on both sides. On the client, CONSUME is returned whenever
		// the server is expected to intercept, so the client does not run its own vanilla
		// interaction.
		UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			if (entity instanceof ZombieVillager zombieVillager) {
				if (world.isClientSide()) {
					return ZombieVillagerWeaknessBypassHandler.shouldInterceptCureWithoutWeakness(player, hand, zombieVillager)
						? InteractionResult.CONSUME
						: InteractionResult.PASS;
				}

				return ZombieVillagerWeaknessBypassHandler.tryCureWithoutWeakness(player, hand, zombieVillager);
			}

			// The check below binds villager for the rest of the lambda; any other entity passes
			// through untouched.
			if (!(entity instanceof Villager villager)) {
				return InteractionResult.PASS;
			}

			if (world.isClientSide()) {
				return VillagerLeadHandler.shouldInterceptLeadUse(player, hand, villager)
					? InteractionResult.CONSUME
					: InteractionResult.PASS;
			}

			// The lead action takes priority: when it consumes the click, the villager interaction
			// handler is never called.
			InteractionResult leadResult = VillagerLeadHandler.tryLeadVillager(player, hand, villager);
			if (leadResult.consumesAction()) {
				return leadResult;
			}

			// Past the client check this is the logical server, where players are ServerPlayer
			// instances, so the cast holds here.
			return VillagerOrdinancePacketHandlers.handleVillagerInteraction(
				(ServerPlayer) player,
				hand,
				villager,
				FabricVillagerOrdinanceNetworking::sendToPlayer
			);
		});
		// Runtime state is loaded once the server has started, saved during stopping while the
		// server still exists, and cleared only after it has fully stopped.
		ServerLifecycleEvents.SERVER_STARTED.register(VillagerOrdinancePacketHandlers::loadServerRuntime);
		ServerTickEvents.END_SERVER_TICK.register(server -> VillagerOrdinancePacketHandlers.tickServer(
			server,
			FabricVillagerOrdinanceNetworking::sendToPlayer
		));
		ServerLifecycleEvents.SERVER_STOPPING.register(VillagerOrdinancePacketHandlers::saveServerRuntime);
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> VillagerOrdinancePacketHandlers.clearServerRuntime());
	}
}
