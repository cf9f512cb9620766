/*
 * Runs one manual reroll end to end on Fabric. The game and mod are loaded in a fresh class
 * loader, the mod's main entry points are initialized, and a server with a player and a librarian
 * is set up. A reroll request is encoded through the serverbound payload codec and received for
 * the player. The test then checks that the villager's offers were replaced, that the last
 * trade-view payload sent back decodes to those same offers, and that the player got the reroll
 * message. Only JDK types such as Path and Callable cross between the test's loader and the
 * session's loader.
 */
package art.arcane.pepsied.villagerordinance.fabric.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import art.arcane.pepsied.villagerordinance.fabric.network.FabricVillagerOrdinancePayloadTypes.FabricPayload;
import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FabricVillagerOrdinanceNetworkingTest {
    @TempDir
    Path gameDirectory;

    /**
     * The loader loads the game and the mod in a class loader of its own, so the session below
     * sees none of the registries and statics other tests left behind in this one.
     */
    @Test
    @SuppressWarnings("unchecked")
    void aManualRerollRequestFromTheClientReachesTheVillagerAndItsNewTradesAreSentBack() throws Exception {
        // The session loader gets every entry of the running classpath, so it can find the game,
        // the mod and the test classes on its own.
        List<URL> classpath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classpath.add(Path.of(entry).toUri().toURL());
        }
        // With the platform loader as parent, JDK classes are shared, but every game, mod and test
        // class is defined again by this loader. Callable and Path come from the JDK, which is why
        // the cast and the constructor argument work across the two loaders. The try block closes
        // the loader once the session returns.
        try (URLClassLoader loader = new URLClassLoader(classpath.toArray(URL[]::new), ClassLoader.getPlatformClassLoader())) {
            ((Callable<Void>) loader.loadClass(ManualRerollSession.class.getName()).getDeclaredConstructor(Path.class)
                    .newInstance(this.gameDirectory)).call();
        }
    }

    /**
     * Loaded by another class loader, this class sits in a different runtime package from the
     * test, so it and its constructor must be public to be built reflectively.
     */
    public static final class ManualRerollSession implements Callable<Void> {
        private final Path gameDirectory;

        public ManualRerollSession(Path gameDirectory) {
            this.gameDirectory = gameDirectory;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Void call() throws Exception {
            // The "main" entry points named in fabric.mod.json are made and started.
            Bootstrap.bootStrap();
            // The game directory is the test's temporary folder, which JUnit removes afterwards,
            // so anything the mod writes there is discarded.
            FabricLoader.getInstance().setGameDir(this.gameDirectory);
            // fabric.mod.json is read through this class's loader, so the entry point classes
            // named in it are loaded by the session loader too.
            try (Reader metadata = new InputStreamReader(
                    ManualRerollSession.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
                for (JsonElement entrypoint : JsonParser.parseReader(metadata).getAsJsonObject()
                        .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
                }
            }

            // The world lives under the temporary directory, and the player is placed in the
            // overworld before the started event fires.
            MinecraftServer server = new MinecraftServer(this.gameDirectory.resolve("world"));
            ServerLevel level = server.overworld();
            ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Alex"));
            player.setPos(0.5D, 64.0D, 0.5D);
            server.getPlayerList().placeNewPlayer(player);
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
            // The librarian stands one block east of the player and is announced through the
            // entity load event, as a loaded villager would be.
            Villager librarian = EntityType.VILLAGER.create(level, EntitySpawnReason.NATURAL);
            librarian.setVillagerData(librarian.getVillagerData().withProfession(
                    BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN)));
            librarian.setPos(1.5D, 64.0D, 0.5D);
            level.addFreshEntity(librarian);
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(librarian, level);
            // The villager gets a single trade selling a barrier for one emerald, with 0 uses of
            // 12, 1 xp and a 0.05 price multiplier. The later check expects the barrier to be gone
            // once the trades are replaced.
            MerchantOffers barrier = new MerchantOffers();
            barrier.add(new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.BARRIER), 0, 12, 1, 0.05F));
            librarian.setOffers(barrier);

            // The client's end writes the request into a payload of its type, through that type's
            // serverbound codec, and the connection hands the bytes to the server.
            C2SRequestManualRerollPayload request = new C2SRequestManualRerollPayload(VillagerInspectionPolicy.targetFor(librarian));
            // The payload type is looked up by the request's packet id, and the body bytes come
            // from the shared packet codec wrapped in a FabricPayload.
            CustomPacketPayload.Type<FabricPayload> requestType = FabricVillagerOrdinancePayloadTypes.c2sType(request.packetId());
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer());
            ((StreamCodec<RegistryFriendlyByteBuf, FabricPayload>) PayloadTypeRegistry.serverboundPlay().codec(requestType.id()))
                    .encode(wire, new FabricPayload(requestType, ForgePacketCodec.encode(request)));
            // The encoded buffer is handed over as received bytes, so the server side decodes it
            // through the same registered type.
            ServerPlayNetworking.receive(player, requestType.id(), wire);

            // Collects the ids of the items the librarian now sells, in offer order.
            List<String> sold = librarian.getOffers().stream()
                    .map(offer -> BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).toString()).toList();
            assertFalse(sold.contains("minecraft:barrier"));
            // The client's end reads the newest trade view back through the clientbound codec.
            ServerPlayNetworking.SentPayload answer = ServerPlayNetworking.takeSent(player).stream()
                    .filter(sent -> sent.id().equals(FabricVillagerOrdinancePayloadTypes.s2cType("s2c_trade_view_state").id()))
                    .reduce((first, second) -> second).orElseThrow();
            // More than one trade view may have been sent, so the reduce keeps the last one. Its
            // bytes pass through the clientbound codec before the shared codec reads the view out.
            FabricPayload received = (FabricPayload) PayloadTypeRegistry.clientboundPlay().codec(answer.id()).decode(answer.buffer());
            TradeViewState view = ForgePacketCodec.readTradeViewState(received.buffer()).tradeViewState();
            // The visible offers in the view must list the same items, in the same order, as the
            // villager's trades.
            assertEquals(sold, view.visibleOffers().stream().map(offer -> offer.sellItem().itemId()).toList());
            // The last chat message the player received confirms the reroll.
            assertEquals("Rerolled the villager's trades.", player.getReceivedMessages().get(player.getReceivedMessages().size() - 1).getString());
            return null;
        }
    }
}
