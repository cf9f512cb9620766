/*
 * Runs one scripted singleplayer session against the mod, under Fabric by default or Forge when
 * the first argument says so. main boots the game, hands the mod's start to startFabric or
 * startForge, then builds a server, a level, a player and a matching client, and spawns a
 * librarian for the player to use. It then sends a reroll request through the chosen loader's
 * networking, ticks the server, and drains the packets queued on each side to the other side,
 * printing what arrives. Each takeSent call empties a queue, so each drain must follow the step
 * that fills that queue. The session ends with the loader's stopping and stopped events.
 */
package art.arcane.pepsied.villagerordinance.example;

import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.forge.network.ForgeVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.ClientSideMerchant;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Plays the loader's part in one short singleplayer session: reads the mod's entry points from its
 * own metadata and calls them (on Forge, constructs its @Mod class and posts setup), starts a
 * server with one level and a player, lets the player use a librarian, ticks the server and prints
 * what the server sent the player. The game runs in target/example-run.
 */
public final class VillagerOrdinanceExample {
    /**
     * The tick loop below runs tickServer and the end-of-tick event this many times before
     * anything the server sent is read.
     */
    private static final int TICKS = 20;

    /**
     * Only static members are used, so the class is never constructed.
     */
    private VillagerOrdinanceExample() {
    }

    /**
     * args[0] picks the loader, and no arguments means fabric; any other value prints the choices
     * and returns before the game is booted.
     */
    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        if (!loader.equals("fabric") && !loader.equals("forge")) {
            System.out.println("Unknown loader '" + loader + "'; this example starts: fabric, forge");
            return;
        }
        boolean forge = loader.equals("forge");
        // Game bootstrap runs ahead of the mod's entry points and of the villager creation below.
        Bootstrap.bootStrap();
        Path gameDirectory = Path.of("target", "example-run");
        if (forge) {
            startForge(gameDirectory);
        } else {
            startFabric(gameDirectory);
        }

        // The world lives under gameDirectory/world, the path printed when the session ends.
        MinecraftServer server = new MinecraftServer(gameDirectory.resolve("world"));
        ServerLevel level = server.overworld();
        // The same profile builds the client's LocalPlayer below, so both sides share one UUID and
        // name.
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Player");
        ServerPlayer player = new ServerPlayer(server, level, profile);
        player.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(player);
        // The singleplayer client: its own level and player beside the integrated server.
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, server.registryAccess());
        minecraft.player = new LocalPlayer(minecraft.level, profile);
        minecraft.player.setPos(0.5D, 64.0D, 0.5D);
        // Server-started is posted only after both the server player and the client player exist,
        // each loader through its own bus.
        if (forge) {
            MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } else {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        }

        // The librarian stands one block east of the player (x 1.5 against 0.5) and is added to
        // both the server level and the client level.
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        villager.setVillagerData(villager.getVillagerData().withProfession(
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN)));
        villager.setPos(1.5D, 64.0D, 0.5D);
        level.addFreshEntity(villager);
        minecraft.level.addEntity(villager);
        // The client's hit result points at the villager, as if the player were looking at it.
        minecraft.hitResult = new EntityHitResult(villager);
        InteractionResult result;
        if (forge) {
            MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(villager, level, false));
            // post returns true when a listener cancels the use; its cancellation result then
            // stands, and otherwise the use counts as PASS.
            PlayerInteractEvent.EntityInteractSpecific use = new PlayerInteractEvent.EntityInteractSpecific(player, InteractionHand.MAIN_HAND, villager);
            result = MinecraftForge.EVENT_BUS.post(use) ? use.getCancellationResult() : InteractionResult.PASS;
        } else {
            ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(villager, level);
            // The server learns of the use with no hit result.
            result = UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, villager, null);
        }
        System.out.println("player uses the librarian: " + result);
        // With PASS or any other result that does not consume the action, the server opens
        // trading, and the client menu is built from the offers, container id, level and xp the
        // server last sent.
        if (!result.consumesAction()) {
            // Nothing took the use, so the game's own use opens the trade screen.
            villager.openTradingScreen(player, villager.getDisplayName(), villager.getVillagerData().level());
            player.getLastSentMerchantOffers().forEach(offer -> System.out.println("  trade screen offer: " + offer.getResult()));
            MerchantMenu menu = new MerchantMenu(player.getLastSentMerchantContainerId(), new ClientSideMerchant(minecraft.player));
            menu.setOffers(player.getLastSentMerchantOffers());
            menu.setMerchantLevel(villager.getVillagerData().level());
            menu.setXp(villager.getVillagerXp());
            menu.setShowProgressBar(true);
            minecraft.player.containerMenu = menu;
            minecraft.setScreen(new MerchantScreen(menu, minecraft.player.getInventory(), villager.getDisplayName()));
        }

        // The trade screen's reroll button: the client sends the request's bytes, which the mod's
        // Fabric payload carries as they are (on Forge, its channel), and the connection hands
        // them to the server.
        C2SRequestManualRerollPayload reroll = new C2SRequestManualRerollPayload(VillagerInspectionPolicy.targetFor(villager));
        if (forge) {
            // On Forge the request waits in the channel's queue; receive with a context holding
            // the server player delivers it on the server side.
            ForgeVillagerOrdinanceNetworking.sendToServer(reroll);
            SimpleChannel channel = forgeChannel();
            channel.takeSent().forEach(sent -> channel.receive(sent.buffer(), new CustomPayloadEvent.Context(player)));
        } else {
            // The Forge codec's bytes also form the Fabric body, delivered under the
            // villager_ordinance namespace with the payload's packetId as path.
            RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer());
            wire.writeBytes(ForgePacketCodec.encode(reroll).copy());
            ServerPlayNetworking.receive(player, Identifier.fromNamespaceAndPath("villager_ordinance", reroll.packetId()), wire);
        }
        for (int tick = 0; tick < TICKS; tick++) {
            // The supplier always answers true, so no tick is cut short; whatever the server sends
            // in these ticks stays queued until drained below.
            server.tickServer(() -> true);
            if (forge) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(server));
            } else {
                ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
            }
        }

        if (forge) {
            // The client's end of the channel decodes each packet and hands it to the mod.
            SimpleChannel channel = forgeChannel();
            // Only the Forge channel's queue is read here; the Fabric queue is drained by the loop
            // after it, whatever the loader.
            for (SimpleChannel.SentPacket sent : channel.takeSent()) {
                // The size is taken before the buffer is handed to receive.
                int bytes = sent.buffer().readableBytes();
                // A context with no player marks the client's end.
                Object message = channel.receive(sent.buffer(), new CustomPayloadEvent.Context(null));
                System.out.println("server sent " + message.getClass().getSimpleName() + " (" + bytes + " bytes)");
                // Only a trade view state has its offers printed; every other message just gets
                // its name and size.
                if (message instanceof S2CTradeViewStatePayload tradeView) {
                    printOffers(tradeView.tradeViewState());
                }
            }
        }
        // On Forge this list is read too, and it prints nothing when nothing was sent this way.
        for (ServerPlayNetworking.SentPayload sent : ServerPlayNetworking.takeSent(player)) {
            System.out.println("server sent " + sent.id() + " (" + sent.buffer().readableBytes() + " bytes)");
            // The connection hands it to the client, whose receivers put it in the sync state.
            ClientPlayNetworking.receive(sent.id(), sent.buffer());
        }
        if (!forge) {
            // The next client tick puts the mod's merchant screen in place of the trade screen; its
            // own requests then pass to the server and the answers back.
            minecraft.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            // One round trip: the client's queue goes to the server, then the server's answers
            // return to the client before the screen is drawn.
            ClientPlayNetworking.takeSent().forEach(sent -> ServerPlayNetworking.receive(player, sent.id(), sent.buffer()));
            ServerPlayNetworking.takeSent(player).forEach(sent -> ClientPlayNetworking.receive(sent.id(), sent.buffer()));
            GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
            // The screen draws into the extractor, which records the text and items that are then
            // printed.
            minecraft.screen.extractRenderState(graphics, 0, 0, 0.0F);
            System.out.println("client screen " + minecraft.screen.getClass().getSimpleName() + " shows:");
            graphics.drawnText().forEach(text -> System.out.println("  " + text));
            graphics.drawnItems().forEach(item -> System.out.println("  item " + item.stack().getCount() + " " + item.stack().getItem()));
        }
        // Chat messages the server sent the player are printed for either loader.
        player.getReceivedMessages().forEach(message -> System.out.println("message: " + message.getString()));

        if (forge) {
            // Stopping is posted before stopped; Forge's stopped event carries no server.
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server));
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent());
        } else {
            ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
            ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        }
        System.out.println("server stopped, saved in " + gameDirectory.resolve("world"));
    }

    /**
     * Reads fabric.mod.json from the class path and, in listed order, constructs each main entry
     * point and calls onInitialize, then each client entry point with onInitializeClient, as a
     * client game would. Each entry class needs a public no-argument constructor, and a missing
     * metadata file fails at the reader.
     */
    private static void startFabric(Path gameDirectory) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDirectory);
        try (Reader metadata = new InputStreamReader(
                VillagerOrdinanceExample.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entrypoints = JsonParser.parseReader(metadata).getAsJsonObject().getAsJsonObject("entrypoints");
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                System.out.println("main entry point: " + entrypoint.getAsString());
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
            for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                System.out.println("client entry point: " + entrypoint.getAsString());
                ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
            }
        }
    }

    /**
     * Prints one line per visible offer: the first buy item's count and id, an arrow, then the
     * sell item's id and its enchantments.
     */
    private static void printOffers(TradeViewState tradeView) {
        for (OfferSnapshot offer : tradeView.visibleOffers()) {
            System.out.println("  offer: " + offer.firstBuyItem().count() + " " + offer.firstBuyItem().itemId()
                    + " -> " + offer.sellItem().itemId() + " " + offer.sellItemEnchantments());
        }
    }

    /**
     * Both the sending and the receiving step look the channel up by the name
     * villager_ordinance:play.
     */
    private static SimpleChannel forgeChannel() {
        return SimpleChannel.byName(Identifier.fromNamespaceAndPath("villager_ordinance", "play"));
    }

    /**
     * FML's part: it finds the class marked @Mod with the mod id of mods.toml among the mod's
     * classes, constructs it with its loading context, then posts registration, common setup and
     * (a singleplayer game being a client) client setup and key mappings.
     */
    private static void startForge(Path gameDirectory) throws Exception {
        // The game directory is set before the mod class is constructed.
        FMLPaths.setGameDir(gameDirectory);
        String modId;
        try (Reader metadata = new InputStreamReader(
                VillagerOrdinanceExample.class.getClassLoader().getResourceAsStream("META-INF/mods.toml"), StandardCharsets.UTF_8)) {
            // The mod id comes from the first [[mods]] table of mods.toml.
            modId = new TomlParser().parse(metadata).<List<Config>>get("mods").get(0).get("modId");
        }
        // Two levels above META-INF/mods.toml is the class path root; Path.of needs a file URI
        // there, so the classes must sit in a directory.
        Path classes = Path.of(VillagerOrdinanceExample.class.getClassLoader().getResource("META-INF/mods.toml").toURI()).getParent().getParent();
        Class<?> modClass = null;
        try (Stream<Path> files = Files.walk(classes)) {
            // Bytes are read as ISO-8859-1 so each byte becomes one char and the descriptor text
            // matches exactly.
            for (Path file : (Iterable<Path>) files.filter(path -> path.toString().endsWith(".class"))::iterator) {
                // Only a class marked @Mod names the annotation's type in its constant pool.
                if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains("Lnet/minecraftforge/fml/common/Mod;")) {
                    // The class name is the relative path with separators turned to dots and
                    // .class dropped; initialize is false, so only the constructor below starts
                    // the mod class.
                    Class<?> candidate = Class.forName(classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", ""),
                            false, VillagerOrdinanceExample.class.getClassLoader());
                    Mod mod = candidate.getAnnotation(Mod.class);
                    // A class whose @Mod value differs, or that has no @Mod, leaves modClass as it
                    // was; with several matches the last one walked wins. With no match it stays
                    // null and the getName call below throws.
                    modClass = mod != null && mod.value().equals(modId) ? candidate : modClass;
                }
            }
        }
        System.out.println("@Mod(\"" + modId + "\"): " + modClass.getName());
        // The bus group named by the mod id is the mod bus, handed to the mod class through its
        // loading context; that class needs a public constructor taking the context.
        BusGroup modBusGroup = new BusGroup(modId);
        modClass.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBusGroup));
        // Registration, common setup and client setup go to the mod bus in that order; key
        // mappings go to the global bus.
        modBusGroup.post(new RegisterEvent(Registries.ITEM));
        modBusGroup.post(new FMLCommonSetupEvent());
        modBusGroup.post(new FMLClientSetupEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
    }
}
