package art.arcane.pepsied.villagerordinance.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceConfigScreen;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceInspectorScreen;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.forge.item.ForgePickedVillagerItem;
import art.arcane.pepsied.villagerordinance.forge.network.ForgeVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.item.VillagerOrdinanceItems;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VillagerOrdinanceForgeTest {
    @TempDir
    Path gameDirectory;

    @Test
    void fmlConstructsTheModAndTheGamesEventsReachIt() throws Exception {
        // The session is passed as a class, not an instance, so runIsolated can load a second copy
        // of it in its own loader. An instance built here would use this loader's game and mod
        // statics.
        this.runIsolated(EventsSession.class);
    }

    @Test
    void aRerollRequestThroughTheChannelReachesTheVillagerAndItsNewTradesComeBackToTheClient() throws Exception {
        this.runIsolated(ChannelSession.class);
    }

    /**
     * The loader loads the game and the mod in a class loader of its own, so each session sees
     * none of the registries and statics other tests left behind in this one.
     */
    @SuppressWarnings("unchecked")
    private void runIsolated(Class<? extends Callable<Void>> session) throws Exception {
        // Every java.class.path entry is added, so the new loader can define the game, the mod and
        // the session classes by itself instead of asking the application loader for them.
        List<URL> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(Path.of(entry).toUri().toURL());
        }
        // The parent is the platform loader, so the only classes shared with this test are the
        // JDK's. That is why the cast to Callable holds across loaders while every mod and game
        // class, and its statics, is a separate copy. Closing the loader after call releases the
        // jars it opened.
        try (URLClassLoader loader = new URLClassLoader(classpath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            ((Callable<Void>) loader.loadClass(session.getName()).getDeclaredConstructor(Path.class).newInstance(this.gameDirectory)).call();
        }
    }

    /**
     * Public, with a public Path constructor: the class loaded by the other loader lies in a
     * different runtime package, so reflection from here could not call a package-private
     * constructor.
     */
    public static final class EventsSession implements Callable<Void> {
        private final Path gameDirectory;

        public EventsSession(Path gameDirectory) {
            this.gameDirectory = gameDirectory;
        }

        @Override
        public Void call() throws Exception {
            StandInForge game = new StandInForge(this.gameDirectory);
            // Registration and setup bound the item, the key and the config screen.
            assertInstanceOf(ForgePickedVillagerItem.class, VillagerOrdinanceItems.pickedVillager());
            assertSame(VillagerOrdinanceItems.pickedVillager(),
                    BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("villager_ordinance", "picked_villager")));
            assertTrue(Arrays.asList(game.minecraft.options.keyMappings).contains(VillagerOrdinanceKeyBindings.toggleOverlay()));
            assertInstanceOf(VillagerOrdinanceConfigScreen.class, MinecraftForge.configScreenFactory().apply(null));
            // Turns on prevent_new_nitwits by applying a one-entry draft to the default server
            // config and saving it, before any villager joins, because both join checks below
            // depend on this rule.
            VillagerOrdinanceConfigFiles.saveServerConfig(VillagerOrdinanceConfigSchemas.server()
                    .applyDraft(ServerConfigModel.defaults(), Map.of("gameplay.villagers.prevent_new_nitwits", "true")));

            // A nitwit spawned fresh is prevented; one read from disk is not, until it grows up
            // over a server tick.
            Villager spawned = game.join(game.villager(VillagerProfession.NITWIT), false);
            Villager loaded = game.villager(VillagerProfession.NITWIT);
            // An age of -1 makes the loaded nitwit a baby one tick from adulthood, so the single
            // tick() below grows it up. The rule takes effect at that point.
            loaded.setAge(-1);
            game.join(loaded, true);
            assertTrue(spawned.getVillagerData().profession().is(VillagerProfession.NONE));
            assertTrue(loaded.getVillagerData().profession().is(VillagerProfession.NITWIT));
            game.tick();
            assertTrue(loaded.getVillagerData().profession().is(VillagerProfession.NONE));

            // Using a villager that cannot trade opens the inspector on the client.
            assertTrue(game.use(spawned).consumesAction());
            VillagerOrdinanceInspectorScreen inspector = assertInstanceOf(VillagerOrdinanceInspectorScreen.class, game.minecraft.screen);
            // The inspector is opened by a packet delivered during use's pump, and it must name
            // the same target that the inspection policy builds for this villager.
            assertTrue(inspector.inspects(StandInForge.target(spawned)));
            return null;
        }
    }

    public static final class ChannelSession implements Callable<Void> {
        private final Path gameDirectory;

        public ChannelSession(Path gameDirectory) {
            this.gameDirectory = gameDirectory;
        }

        @Override
        public Void call() throws Exception {
            StandInForge game = new StandInForge(this.gameDirectory);
            Villager librarian = game.join(game.villager(VillagerProfession.LIBRARIAN), true);
            MerchantOffers barrier = new MerchantOffers();
            // A single offer selling a barrier for one emerald serves as a marker: if it is absent
            // after the reroll, the offers were replaced. The arguments after the result are uses
            // 0, max uses 12, xp 1 and price multiplier 0.05.
            barrier.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BARRIER), 0, 12, 1, 0.05F));
            librarian.setOffers(barrier);

            // sendToServer only queues the payload on the channel. pump then delivers it to the
            // server, and in the same loop delivers the server's reply to the client.
            ForgeVillagerOrdinanceNetworking.sendToServer(new C2SRequestManualRerollPayload(StandInForge.target(librarian)));
            game.pump();

            List<String> sold = librarian.getOffers().stream()
                    .map(offer -> BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).toString()).toList();
            assertFalse(sold.contains("minecraft:barrier"));
            // The client state is keyed by the villager's UUID and must list the same sell item
            // ids, in the same order, as the server's offers. orElseThrow fails if no state
            // arrived.
            assertEquals(sold, VillagerOrdinanceClientSyncState.stateFor(librarian.getUUID()).orElseThrow()
                    .tradeViewState().visibleOffers().stream().map(offer -> offer.sellItem().itemId()).toList());
            return null;
        }
    }
}
