/*
 * Wires the client side of the mod. On client setup it loads client config, registers a config
 * screen and subscribes runtime listeners; it also registers the overlay toggle key. A single
 * shared client runtime is advanced after each client tick, sending packets through the networking
 * class. A client interaction listener lets the inspector consume right-clicks on villagers,
 * except when the click is a lead use.
 */
package art.arcane.pepsied.villagerordinance.forge;

import art.arcane.pepsied.villagerordinance.client.VillagerInspectorClientHooks;
import art.arcane.pepsied.villagerordinance.client.VillagerOrdinanceClientRuntime;
import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceConfigScreen;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.forge.network.ForgeVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerLeadHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class VillagerOrdinanceForgeClient {
    private static final VillagerOrdinanceClientRuntime CLIENT_RUNTIME = new VillagerOrdinanceClientRuntime();
    /**
     * Guards init so the listeners are added at most once, even if init is called again.
     */
    private static boolean initialized;

    private VillagerOrdinanceForgeClient() {
    }

    public static void init(FMLJavaModLoadingContext context) {
        if (initialized) {
            return;
        }
        initialized = true;
        FMLClientSetupEvent.getBus(context.getModBusGroup()).addListener(VillagerOrdinanceForgeClient::onClientSetup);
        RegisterKeyMappingsEvent.BUS.addListener(VillagerOrdinanceForgeClient::onRegisterKeyMappings);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // Config loading, config screen registration and listener subscription are queued to run
        // on the main thread after client setup, so the tick and interaction listeners only start
        // once client config is loaded.
        event.enqueueWork(() -> {
            VillagerOrdinanceConfigFiles.loadClientConfig();
            MinecraftForge.registerConfigScreen(VillagerOrdinanceConfigScreen::new);
            MinecraftForge.EVENT_BUS.register(new ClientRuntimeEvents());
        });
    }

    private static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(VillagerOrdinanceKeyBindings.toggleOverlay());
    }

    private static final class ClientRuntimeEvents {
        @SubscribeEvent
        public void onClientTick(TickEvent.ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            // After each tick the one shared runtime is advanced with the client instance and a
            // callback that sends packets to the server.
            CLIENT_RUNTIME.tick(minecraft, ForgeVillagerOrdinanceNetworking::sendToServer);
        }

        @SubscribeEvent
        public boolean onClientEntityInteract(PlayerInteractEvent.EntityInteractSpecific event) {
            if (!(event.getTarget() instanceof Villager villager) || !event.getLevel().isClientSide()) {
                return false;
            }

            // Lead use is handled by the gameplay listener
            if (VillagerLeadHandler.shouldInterceptLeadUse(event.getEntity(), event.getHand(), villager)) {
                return false;
            }

            // If the inspector hooks consume the click, their result becomes the cancellation
            // result and the event is cancelled; otherwise vanilla interaction proceeds.
            InteractionResult result = VillagerInspectorClientHooks.maybeConsumeSpecialUse(event.getEntity(), event.getHand(), villager);
            if (!result.consumesAction()) {
                return false;
            }

            event.setCancellationResult(result);
            return true;
        }
    }
}
