package art.arcane.pepsied.villagerordinance.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

/**
 * Plays FML's part and a singleplayer game on Forge: the mod constructed as FML constructs it,
 * registration and setup posted on its bus group, a server with one player at the origin, the
 * client's player and level, and the mod's channel carrying the packets both ways.
 */
final class StandInForge {
    final BusGroup modBusGroup = new BusGroup("villager_ordinance");
    final Minecraft minecraft = Minecraft.getInstance();
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;
    final SimpleChannel channel;

    /**
     * Bootstrap and the game directory come first, so the mod constructor and the setup events
     * below run against a bootstrapped game with its paths set.
     */
    StandInForge(Path gameDirectory) throws Exception {
        Bootstrap.bootStrap();
        FMLPaths.setGameDir(gameDirectory);
        // FML constructs the class marked with the mod id of mods.toml, handing it its context.
        try (Reader metadata = new InputStreamReader(
                StandInForge.class.getClassLoader().getResourceAsStream("META-INF/mods.toml"), StandardCharsets.UTF_8)) {
            // Only the first mods entry is checked. If mods.toml is not on the test classpath, the
            // stream is null and the reader throws before anything is parsed.
            List<Config> mods = new TomlParser().parse(metadata).get("mods");
            assertEquals(mods.get(0).<String>get("modId"), VillagerOrdinanceForge.class.getAnnotation(Mod.class).value());
        }
        // The mod needs a public constructor taking the loading context. Listeners it adds to
        // modBusGroup receive the posts that follow.
        VillagerOrdinanceForge.class.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(this.modBusGroup));
        // Registration, then common setup, then client setup. Only the item registry's event is
        // posted, so only item registration runs.
        this.modBusGroup.post(new RegisterEvent(Registries.ITEM));
        this.modBusGroup.post(new FMLCommonSetupEvent());
        this.modBusGroup.post(new FMLClientSetupEvent());
        // Key mappings are posted on the game bus, not the mod bus group, so only listeners
        // registered there see the event.
        MinecraftForge.EVENT_BUS.post(new RegisterKeyMappingsEvent(this.minecraft.options));
        // The channel is looked up after construction and setup have run, under
        // villager_ordinance:play.
        this.channel = SimpleChannel.byName(Identifier.fromNamespaceAndPath("villager_ordinance", "play"));

        this.server = new MinecraftServer(gameDirectory.resolve("world"));
        this.level = this.server.overworld();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Alex");
        this.player = new ServerPlayer(this.server, this.level, profile);
        this.player.setPos(0.5D, 64.0D, 0.5D);
        // The player is placed before ServerStartedEvent is posted, so listeners already see one
        // player at the origin.
        this.server.getPlayerList().placeNewPlayer(this.player);
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(this.server));
        // The client level shares the server's registry access, so ids resolve the same way on
        // both sides.
        this.minecraft.level = new ClientLevel(Level.OVERWORLD, this.server.registryAccess());
        // The client player reuses the server player's profile, so both carry the same UUID.
        this.minecraft.player = new LocalPlayer(this.minecraft.level, profile);
        this.minecraft.player.setPos(0.5D, 64.0D, 0.5D);
    }

    /**
     * A villager of that profession one block from the player, not in the level yet.
     */
    Villager villager(ResourceKey<VillagerProfession> profession) {
        Villager villager = EntityType.VILLAGER.create(this.level, EntitySpawnReason.NATURAL);
        villager.setVillagerData(villager.getVillagerData().withProfession(BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(profession)));
        // At x 1.5 the villager stands one block east of the player at x 0.5.
        villager.setPos(1.5D, 64.0D, 0.5D);
        return villager;
    }

    /**
     * The villager joins the level, fresh or read from disk, unless a listener cancels that; the
     * client sees it too.
     */
    Villager join(Villager villager, boolean loadedFromDisk) {
        // post answers true when a listener cancelled the join. Only then is the villager kept out
        // of both levels. It is returned either way so callers can check its state.
        if (!MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(villager, this.level, loadedFromDisk))) {
            this.level.addFreshEntity(villager);
            this.minecraft.level.addEntity(villager);
        }
        return villager;
    }

    static VillagerTarget target(Villager villager) {
        return VillagerInspectionPolicy.targetFor(villager);
    }

    /**
     * The player uses the villager with an empty hand: the client's use is posted, then the
     * server's, which the connection always carries. What the server's listeners answer, or PASS.
     */
    InteractionResult use(Villager villager) {
        // The client post's outcome is ignored. Only the server's answer becomes the result.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(this.minecraft.player, InteractionHand.MAIN_HAND, villager));
        PlayerInteractEvent.EntityInteractSpecific serverUse = new PlayerInteractEvent.EntityInteractSpecific(this.player, InteractionHand.MAIN_HAND, villager);
        // getCancellationResult is read only for a cancelled event. An uncancelled use yields
        // PASS.
        InteractionResult result = MinecraftForge.EVENT_BUS.post(serverUse) ? serverUse.getCancellationResult() : InteractionResult.PASS;
        // Pumping after both posts means packets sent by either side's listeners are delivered
        // before the caller checks the screen or the villager.
        this.pump();
        return result;
    }

    /**
     * One server tick, then the end-of-tick event.
     */
    void tick() {
        // The supplier always answers true.
        this.server.tickServer(() -> true);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(this.server));
        this.pump();
    }

    /**
     * Delivers what either side sent on the channel until both are quiet.
     */
    void pump() {
        // The bound is 16 rounds. Listeners that answer every packet with another one fail the
        // test instead of looping forever.
        for (int round = 0; round < 16; round++) {
            List<SimpleChannel.SentPacket> sent = this.channel.takeSent();
            if (sent.isEmpty()) {
                return;
            }
            for (SimpleChannel.SentPacket packet : sent) {
                // Server-bound packets get the server player as sender. Client-bound ones get
                // null.
                this.channel.receive(packet.buffer(), new CustomPayloadEvent.Context(packet.target().toServer() ? this.player : null));
            }
        }
        throw new AssertionError("The connection never went quiet");
    }
}
