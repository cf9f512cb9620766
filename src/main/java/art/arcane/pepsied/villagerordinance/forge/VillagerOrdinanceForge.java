/*
 * Boots the mod on Forge and routes server game events into the shared villager logic. The
 * constructor installs the platform bridge and loads server config, then sets up item
 * registration, networking and the gameplay listener. On the client distribution, client-only
 * hooks follow. GameplayEvents loads server runtime state when the server starts and ticks it. It
 * feeds entity join, leave, death, attack and interaction events to
 * VillagerOrdinancePacketHandlers and related hooks, then saves on stopping and clears on stopped.
 * Listener methods that return a boolean cancel their event when they return true.
 */
package art.arcane.pepsied.villagerordinance.forge;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.forge.client.command.ForgeVillagerOrdinanceClientCommandRegistration;
import art.arcane.pepsied.villagerordinance.forge.network.ForgeVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerBerryBushImmunityPolicy;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerLeadHandler;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerSpawnHandler;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerWeaknessBypassHandler;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

@Mod("villager_ordinance")
public final class VillagerOrdinanceForge {
    public VillagerOrdinanceForge(FMLJavaModLoadingContext context) {
        // The platform bridge is installed first, ahead of config loading and the shared init
        // below.
        PlatformServices.installPlatformBridge(new ForgePlatformBridge());
        VillagerOrdinanceConfigFiles.loadServerConfig();
        BusGroup modBusGroup = context.getModBusGroup();
        ForgeVillagerOrdinanceItems.register(modBusGroup);
        // Item handles are bound during common setup, after the deferred registry has created the
        // item.
        FMLCommonSetupEvent.getBus(modBusGroup).addListener(VillagerOrdinanceForge::onCommonSetup);
        VillagerOrdinance.init();
        ForgeVillagerOrdinanceNetworking.register();
        // Game events go to the global Forge bus, while registration and setup use the mod bus
        // group.
        MinecraftForge.EVENT_BUS.register(new GameplayEvents());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            VillagerOrdinanceForgeClient.init(context);
            ForgeVillagerOrdinanceClientCommandRegistration.register();
        }
    }

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the binding to the main thread after parallel setup, so the shared
        // item holder is not written from a worker thread.
        event.enqueueWork(ForgeVillagerOrdinanceItems::bindCommonHandles);
    }

    private static final class GameplayEvents {
        @SubscribeEvent
        public void onServerStarted(ServerStartedEvent event) {
            VillagerOrdinancePacketHandlers.loadServerRuntime(event.getServer());
        }

        @SubscribeEvent
        public void onServerTick(TickEvent.ServerTickEvent.Post event) {
            VillagerOrdinancePacketHandlers.tickServer(event.server(), ForgeVillagerOrdinanceNetworking::sendToPlayer);
        }

        @SubscribeEvent
        public boolean onEntityJoinLevel(EntityJoinLevelEvent event) {
            // Only the logical server processes joins; returning false lets the client add the
            // entity untouched.
            if (event.getLevel().isClientSide()) {
                return false;
            }

            if (event.getEntity() instanceof Zombie zombie) {
                // Zombies marked in onFinalizeMobSpawn pass through normalizeFreshSpawnCandidate,
                // and only ones it returns unchanged continue below.
                Zombie normalizedZombie = ZombieVillagerSpawnHandler.normalizeFreshSpawnCandidate(zombie);
                // The zombie was replaced by another entity, so cancel joining the original one
                if (normalizedZombie != zombie) {
                    return true;
                }
                // A kept zombie that is a zombie villager is registered with the runtime; plain
                // zombies are let through with no further handling.
                if (normalizedZombie instanceof ZombieVillager zombieVillager) {
                    VillagerOrdinancePacketHandlers.handleZombieVillagerLoad(zombieVillager);
                }
                return false;
            }

            if (event.getEntity() instanceof Villager villager) {
                // A villager read from a saved chunk gets the chunk-load nitwit hook and false for
                // both trailing flags, while a freshly spawned or joining villager gets the spawn
                // hook and true for both.
                boolean loadedFromDisk = event.loadedFromDisk();
                VillagerOrdinancePacketHandlers.handleVillagerLoad(
                        villager,
                        loadedFromDisk ? NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD : NitwitPolicyHook.SPAWN_OR_JOIN_WORLD,
                        !loadedFromDisk,
                        !loadedFromDisk
                );
                return false;
            }

            if (event.getEntity() instanceof WanderingTrader wanderingTrader) {
                VillagerOrdinancePacketHandlers.handleWanderingTraderLoad(wanderingTrader);
                return false;
            }

            return false;
        }

        @SubscribeEvent
        public void onFinalizeMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
            // Each zombie finalizing its spawn is marked with its spawn reason, which the join
            // handler's normalization step consults.
            if (event.getEntity() instanceof Zombie zombie) {
                ZombieVillagerSpawnHandler.markFreshSpawnCandidate(zombie, event.getSpawnReason());
            }
        }

        @SubscribeEvent
        public void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
            if (event.getLevel().isClientSide()) {
                return;
            }

            if (event.getEntity() instanceof Villager villager) {
                VillagerOrdinancePacketHandlers.handleVillagerUnload(villager);
                return;
            }

            if (event.getEntity() instanceof WanderingTrader wanderingTrader) {
                VillagerOrdinancePacketHandlers.handleWanderingTraderUnload(wanderingTrader);
                return;
            }

            if (event.getEntity() instanceof ZombieVillager zombieVillager) {
                VillagerOrdinancePacketHandlers.handleZombieVillagerUnload(zombieVillager);
            }
        }

        @SubscribeEvent
        public boolean onLivingDeath(LivingDeathEvent event) {
            // Only server-side villagers whose damage source entity is a Zombie, including its
            // subclasses, are considered; everything else dies normally.
            if (!(event.getEntity() instanceof Villager villager)
                    || !(event.getSource().getEntity() instanceof Zombie zombie)
                    || villager.level().isClientSide()) {
                return false;
            }

            // Forge is asked whether conversion to a zombie villager is allowed; the timer
            // callback is a no-op, so any delay a listener requests is ignored.
            if (!ForgeEventFactory.canLivingConvert(villager, EntityType.ZOMBIE_VILLAGER, timer -> {
            })) {
                return false;
            }

            // When the runtime produces a zombie villager, the conversion is announced to Forge
            // and true is returned, cancelling the villager's death; an empty result lets the
            // death proceed.
            return VillagerOrdinancePacketHandlers.handleVillagerFatalZombieAttack(villager, zombie)
                    .map(zombieVillager -> {
                        ForgeEventFactory.onLivingConvert(villager, zombieVillager);
                        return true;
                    })
                    .orElse(false);
        }

        @SubscribeEvent
        public boolean onLivingAttack(LivingAttackEvent event) {
            if (!(event.getEntity() instanceof Villager villager) || villager.level().isClientSide()) {
                return false;
            }

            // The immunity policy is rebuilt from the current gameplay config on every attack, so
            // config changes apply at once; a true result cancels the attack for that damage
            // source.
            return VillagerBerryBushImmunityPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay())
                    .blocks(event.getSource());
        }

        @SubscribeEvent
        public boolean onEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
            if (event.getTarget() instanceof ZombieVillager zombieVillager) {
                // On the client only a yes/no check runs; reporting SUCCESS cancels the vanilla
                // interaction and leaves the cure itself to the server branch.
                if (event.getLevel().isClientSide()) {
                    if (!ZombieVillagerWeaknessBypassHandler.shouldInterceptCureWithoutWeakness(event.getEntity(), event.getHand(), zombieVillager)) {
                        return false;
                    }
                    event.setCancellationResult(InteractionResult.SUCCESS);
                    return true;
                }

                // The server attempts the cure; results that do not consume the action fall
                // through to normal vanilla handling.
                InteractionResult interactionResult = ZombieVillagerWeaknessBypassHandler.tryCureWithoutWeakness(event.getEntity(), event.getHand(), zombieVillager);
                if (!interactionResult.consumesAction()) {
                    return false;
                }
                event.setCancellationResult(interactionResult);
                return true;
            }
            if (!(event.getTarget() instanceof Villager villager)) {
                return false;
            }

            // Lead use is decided the same way: the client only predicts interception, while the
            // server performs it.
            if (event.getLevel().isClientSide()) {
                if (!VillagerLeadHandler.shouldInterceptLeadUse(event.getEntity(), event.getHand(), villager)) {
                    return false;
                }
                event.setCancellationResult(InteractionResult.SUCCESS);
                return true;
            }

            // Leading takes priority; the general villager interaction handler is tried only when
            // leading does not consume the action.
            InteractionResult interactionResult = VillagerLeadHandler.tryLeadVillager(event.getEntity(), event.getHand(), villager);
            if (!interactionResult.consumesAction()) {
                // The cast relies on this branch running only on the server side, where
                // interacting players are ServerPlayer instances.
                interactionResult = VillagerOrdinancePacketHandlers.handleVillagerInteraction((ServerPlayer) event.getEntity(), event.getHand(), villager, ForgeVillagerOrdinanceNetworking::sendToPlayer);
            }
            if (!interactionResult.consumesAction()) {
                return false;
            }

            event.setCancellationResult(interactionResult);
            return true;
        }

        @SubscribeEvent
        public void onServerStopping(ServerStoppingEvent event) {
            // Runtime state is saved while the server is stopping, before it is cleared once the
            // server has fully stopped.
            VillagerOrdinancePacketHandlers.saveServerRuntime(event.getServer());
        }

        @SubscribeEvent
        public void onServerStopped(ServerStoppedEvent event) {
            VillagerOrdinancePacketHandlers.clearServerRuntime();
        }
    }
}
