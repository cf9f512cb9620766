/*
 * Builds a server in a given directory for the handler tests and doubles as the ServerPacketSender
 * the handlers send through. The constructor must run first: it bootstraps the game, installs the
 * platform bridge and the server config, and clears the handler runtime before creating the server
 * and player. It loads the runtime again only after they exist. Tests then spawn villagers with
 * librarian, drive them with tick and heartbeat, and read results back through last, sent and
 * lastMessage. The static helpers build the villager targets and condition trees that payloads
 * carry.
 */
package art.arcane.pepsied.villagerordinance.network;

import art.arcane.pepsied.villagerordinance.condition.ConditionComparison;
import art.arcane.pepsied.villagerordinance.condition.ConditionField;
import art.arcane.pepsied.villagerordinance.condition.ConditionGroup;
import art.arcane.pepsied.villagerordinance.condition.ConditionMatcher;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.condition.ConditionOperator;
import art.arcane.pepsied.villagerordinance.condition.ConditionTreeCodec;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigSchemas;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.server.ServerPacketSender;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.Bootstrap;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.level.Level;

/**
 * Plays the loader's part for the server jobs: installs the platform bridge and the server config,
 * starts a server on a world directory with one player standing at the origin, spawns villagers
 * next to it, and captures every payload the handlers send, as the loader's sender would.
 */
final class StandInServer implements ServerPacketSender {
    /**
     * Job site used by linkLectern, two blocks east of the block where librarian spawns villagers
     * (x 1.5).
     */
    static final BlockPos LECTERN = new BlockPos(3, 64, 0);
    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer player;
    /**
     * Every payload sent, in send order, which last relies on to find the newest. Nothing in this
     * class clears it.
     */
    private final List<ServerToClientPayload> sent = new ArrayList<>();

    /**
     * Settings are server config key paths and raw values, applied over the defaults.
     */
    StandInServer(Path directory, Map<String, String> serverSettings) {
        // Registries must be ready before the entity, item and POI lookups below.
        Bootstrap.bootStrap();
        // Config lives at directory/config, beside the world at directory/world.
        Path configDirectory = directory.resolve("config");
        PlatformServices.installPlatformBridge(new PlatformServices.PlatformBridge() {
            @Override
            public String platformName() {
                return "test";
            }

            @Override
            public Path configDirectory() {
                return configDirectory;
            }
        });
        // Overrides go through the server schema's applyDraft on top of the defaults, so keys are
        // schema key paths, e.g. "trade_browser_max_range_blocks" with "32".
        VillagerOrdinanceConfigState.installServerConfig(
            VillagerOrdinanceConfigSchemas.server().applyDraft(ServerConfigModel.defaults(), serverSettings)
        );
        // Cleared before the new server is built, so a second instance in the same test does not
        // start with runtime left by the first.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
        this.server = new MinecraftServer(directory.resolve("world"));
        this.level = this.server.overworld();
        // A random UUID per instance, with a fixed name.
        this.player = new ServerPlayer(this.server, this.level, new GameProfile(UUID.randomUUID(), "Alex"));
        // Centre of block (0, 64, 0); villagers and the lectern are placed along x from here.
        this.player.setPos(0.5D, 64.0D, 0.5D);
        this.server.getPlayerList().placeNewPlayer(this.player);
        // The runtime is loaded only once the server exists and the player has joined.
        VillagerOrdinancePacketHandlers.loadServerRuntime(this.server);
    }

    /**
     * A level 1 librarian one block from the player, loaded the way the loader reports entity
     * loads.
     */
    Villager librarian() {
        // A freshly created villager has level 1; only the profession is replaced below.
        Villager villager = EntityType.VILLAGER.create(this.level, EntitySpawnReason.NATURAL);
        villager.setVillagerData(villager.getVillagerData().withProfession(
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN)
        ));
        // x 1.5 is one block east of the player at 0.5.
        villager.setPos(1.5D, 64.0D, 0.5D);
        this.level.addFreshEntity(villager);
        // The same load report, with the CHUNK_OR_ENTITY_LOAD hook and both flags false, that the
        // persistence test makes for a reloaded villager.
        VillagerOrdinancePacketHandlers.handleVillagerLoad(villager, NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD, false, false);
        return villager;
    }

    /**
     * The librarian has claimed a lectern next to it as its job site.
     */
    void linkLectern(Villager villager) {
        // Adding the librarian POI and then taking it leaves the POI manager counting it as
        // occupied. The JOB_SITE memory then points at that same position.
        this.level.getPoiManager().add(LECTERN, BuiltInRegistries.POINT_OF_INTEREST_TYPE.getOrThrow(PoiTypes.LIBRARIAN));
        this.level.getPoiManager().take(LECTERN);
        villager.getBrain().setMemory(MemoryModuleType.JOB_SITE, GlobalPos.of(Level.OVERWORLD, LECTERN));
    }

    /**
     * One game tick, then the mod's end-of-tick handler.
     */
    void tick() {
        // The supplier always answers true, so the server tick never sees its time budget as used
        // up.
        this.server.tickServer(() -> true);
        // Runs after the game tick with this instance as sender, so anything the handler sends is
        // captured.
        VillagerOrdinancePacketHandlers.tickServer(this.server, this);
    }

    /**
     * The merchant screen's heartbeat: its panel visibility, then the active condition tree.
     */
    void heartbeat(Villager villager, boolean infoVisible, boolean poiVisible, ConditionTreePayload tree) {
        // The trade view flag is on, the two panels follow the arguments, and the last flag is
        // off. The preferences reach the handler before the tree update, which sends through this
        // instance.
        VillagerOrdinancePacketHandlers.handleUpdateViewPreferences(
            this.player,
            new C2SUpdateViewPreferencesPayload(target(villager), true, infoVisible, poiVisible, false)
        );
        VillagerOrdinancePacketHandlers.handleUpdateConditionTree(this.player, new C2SUpdateConditionTreePayload(target(villager), tree), this);
    }

    @Override
    public void send(ServerPlayer player, ServerToClientPayload payload) {
        // Only one player exists; a payload addressed to any other fails the test immediately.
        if (player != this.player) {
            throw new AssertionError("Payload sent to another player: " + payload);
        }
        this.sent.add(payload);
    }

    <P extends ServerToClientPayload> List<P> sent(Class<P> type) {
        // Keeps payloads of the given runtime type, in send order.
        return this.sent.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /**
     * The newest payload of the type; fails when none was sent.
     */
    <P extends ServerToClientPayload> P last(Class<P> type) {
        List<P> payloads = this.sent(type);
        if (payloads.isEmpty()) {
            throw new AssertionError("No " + type.getSimpleName() + " was sent");
        }
        return payloads.get(payloads.size() - 1);
    }

    String lastMessage() {
        List<Component> messages = this.player.getReceivedMessages();
        // Returns an empty string when no chat was received, so tests compare text and never null.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    static VillagerTarget target(Villager villager) {
        // Built by the same policy for every call, so a target can be compared with the villager
        // targets in sent payloads.
        return VillagerInspectionPolicy.targetFor(villager);
    }

    /**
     * All matchers must hold for one offer.
     */
    static ConditionTreePayload tree(ConditionMatcher... matchers) {
        // Wraps the matchers in an AND group and converts it to wire form with ConditionTreeCodec.
        return ConditionTreeCodec.toPayload(
            new ConditionGroup(ConditionOperator.AND, false, List.<ConditionNode>copyOf(Arrays.asList(matchers)))
        );
    }

    static ConditionMatcher matcher(ConditionField field, ConditionComparison comparison, String... arguments) {
        // Both boolean flags are off; the arguments may be empty, as for IS_NOT_EMPTY.
        return new ConditionMatcher(field, comparison, false, false, List.of(arguments));
    }

    static String sellItemId(MerchantOffer offer) {
        // Registry id of the offer's result item, e.g. "minecraft:enchanted_book", for comparison
        // with the item ids on browser cards.
        return BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()).toString();
    }
}
