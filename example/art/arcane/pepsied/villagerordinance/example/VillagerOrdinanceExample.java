package art.arcane.pepsied.villagerordinance.example;

import art.arcane.pepsied.villagerordinance.forge.network.ForgePacketCodec;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;

import io.netty.buffer.Unpooled;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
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
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

/**
 * Plays the loader's part in one short singleplayer session: reads the mod's entry points from its
 * own metadata and calls them, starts a server with one level and a player, lets the player use a
 * librarian, ticks the server and prints what the server sent the player. The game runs in
 * target/example-run.
 */
public final class VillagerOrdinanceExample {
    private static final int TICKS = 20;

    private VillagerOrdinanceExample() {
    }

    public static void main(String[] args) throws Exception {
        String loader = args.length > 0 ? args[0] : "fabric";
        if (!loader.equals("fabric")) {
            System.out.println("Unknown loader '" + loader + "'; this example starts: fabric");
            return;
        }
        Bootstrap.bootStrap();
        Path gameDirectory = Path.of("target", "example-run");
        FabricLoader.getInstance().setGameDir(gameDirectory);
        try (Reader metadata = new InputStreamReader(
                VillagerOrdinanceExample.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : JsonParser.parseReader(metadata).getAsJsonObject()
                    .getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                System.out.println("main entry point: " + entrypoint.getAsString());
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }

        MinecraftServer server = new MinecraftServer(gameDirectory.resolve("world"));
        ServerLevel level = server.overworld();
        ServerPlayer player = new ServerPlayer(server, level, new GameProfile(UUID.randomUUID(), "Player"));
        player.setPos(0.5D, 64.0D, 0.5D);
        server.getPlayerList().placeNewPlayer(player);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        villager.setVillagerData(villager.getVillagerData().withProfession(
                BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN)));
        villager.setPos(1.5D, 64.0D, 0.5D);
        level.addFreshEntity(villager);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(villager, level);

        // The server learns of the use with no hit result.
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, villager, null);
        System.out.println("player uses the librarian: " + result);
        if (!result.consumesAction()) {
            // Nothing took the use, so the game's own use opens the trade screen.
            villager.openTradingScreen(player, villager.getDisplayName(), villager.getVillagerData().level());
            player.getLastSentMerchantOffers().forEach(offer -> System.out.println("  trade screen offer: " + offer.getResult()));
        }

        // The trade screen's reroll button: the client sends the request's bytes, which the mod's
        // Fabric payload carries as they are, and the connection hands them to the server.
        C2SRequestManualRerollPayload reroll = new C2SRequestManualRerollPayload(new VillagerTarget(villager.getUUID(), villager.getId(),
                new VillagerTarget.WorldPosition(level.dimension().identifier().toString(),
                        villager.blockPosition().getX(), villager.blockPosition().getY(), villager.blockPosition().getZ())));
        RegistryFriendlyByteBuf wire = new RegistryFriendlyByteBuf(Unpooled.buffer());
        wire.writeBytes(ForgePacketCodec.encode(reroll).copy());
        ServerPlayNetworking.receive(player, Identifier.fromNamespaceAndPath("villager_ordinance", reroll.packetId()), wire);
        for (int tick = 0; tick < TICKS; tick++) {
            server.tickServer(() -> true);
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        for (ServerPlayNetworking.SentPayload sent : ServerPlayNetworking.takeSent(player)) {
            System.out.println("server sent " + sent.id() + " (" + sent.buffer().readableBytes() + " bytes)");
            if (sent.id().getPath().equals("s2c_trade_view_state")) {
                for (OfferSnapshot offer : ForgePacketCodec.readTradeViewState(sent.buffer()).tradeViewState().visibleOffers()) {
                    System.out.println("  offer: " + offer.firstBuyItem().count() + " " + offer.firstBuyItem().itemId()
                            + " -> " + offer.sellItem().itemId() + " " + offer.sellItemEnchantments());
                }
            }
        }
        player.getReceivedMessages().forEach(message -> System.out.println("message: " + message.getString()));

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(server);
        System.out.println("server stopped, saved in " + gameDirectory.resolve("world"));
    }
}
