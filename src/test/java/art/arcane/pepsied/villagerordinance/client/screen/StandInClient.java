package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.condition.ConditionEditorPersistence;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionProfileCollection;
import art.arcane.pepsied.villagerordinance.client.condition.ConditionTextParser;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.fabric.VillagerOrdinanceFabricClient;
import art.arcane.pepsied.villagerordinance.fabric.VillagerOrdinanceFabricItems;
import art.arcane.pepsied.villagerordinance.fabric.network.FabricVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.sync.SyncedVillagerState;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;
import art.arcane.pepsied.villagerordinance.platform.PlatformServices;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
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

import org.lwjgl.glfw.GLFW;

/**
 * Plays the loader's part for the client jobs, as a singleplayer game on Fabric: the client entry
 * point started once, a server with one player at the origin, the client's player and level, and
 * the play connection carrying the encoded payloads both ways after every action.
 */
final class StandInClient {
    /**
     * Static, so the client entry point and its global registrations run once per JVM however many
     * instances the tests build.
     */
    private static boolean clientStarted;

    final MinecraftServer server;
    final ServerLevel level;
    final ServerPlayer serverPlayer;
    final Minecraft minecraft = Minecraft.getInstance();

    StandInClient(Path directory) {
        // Registries must be bootstrapped before anything below looks up items or professions.
        Bootstrap.bootStrap();
        PlatformServices.installPlatformBridge(new PlatformServices.PlatformBridge() {
            @Override
            public String platformName() {
                return "test";
            }

            @Override
            public Path configDirectory() {
                // Config lands under each test's own directory, so saved files never cross between
                // tests.
                return directory.resolve("config");
            }
        });
        startClientOnce();
        VillagerOrdinanceConfigState.installServerConfig(ServerConfigModel.defaults());
        VillagerOrdinanceConfigState.installClientConfig(ClientConfigModel.defaults());
        FabricVillagerOrdinanceNetworking.registerServerReceivers();
        // Clearing the runtime, the sync state and the queued client payloads keeps an earlier
        // instance in the same JVM from delivering into this one.
        VillagerOrdinancePacketHandlers.clearServerRuntime();
        VillagerOrdinanceClientSyncState.clear();
        ClientPlayNetworking.takeSent();

        this.server = new MinecraftServer(directory.resolve("world"));
        this.level = this.server.overworld();
        GameProfile profile = new GameProfile(UUID.randomUUID(), "Alex");
        this.serverPlayer = new ServerPlayer(this.server, this.level, profile);
        this.serverPlayer.setPos(0.5D, 64.0D, 0.5D);
        // The player is placed before the runtime loads against this server.
        this.server.getPlayerList().placeNewPlayer(this.serverPlayer);
        VillagerOrdinancePacketHandlers.loadServerRuntime(this.server);

        // Drops any screen an earlier instance left open.
        this.minecraft.setScreen(null);
        this.minecraft.level = new ClientLevel(Level.OVERWORLD, this.server.registryAccess());
        this.minecraft.player = new LocalPlayer(this.minecraft.level, profile);
        // Both sides stand at the same spot, so the villager at x 1.5 is one block away on both.
        this.minecraft.player.setPos(0.5D, 64.0D, 0.5D);
    }

    /**
     * The loader's start, once per game: the mod's item, then the client entry point.
     */
    private static synchronized void startClientOnce() {
        // The item is registered only when absent, so a later start leaves the existing one alone.
        if (!BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("villager_ordinance", "picked_villager"))) {
            VillagerOrdinanceFabricItems.register();
        }
        if (!clientStarted) {
            new VillagerOrdinanceFabricClient().onInitializeClient();
            clientStarted = true;
        }
    }

    /**
     * Makes a profile of one condition whose filters, e.g. "Sell Item = minecraft:emerald", must
     * hold for one offer, the active one, as the profile screen would save it.
     */
    void useProfile(String... filters) {
        // The text form that ConditionTextParser reads: one AND group scoped to a row, with entry
        // [1] holding one condition and one line per filter.
        StringBuilder text = new StringBuilder("Group AND \u00b7 Scope Row\n  [1]\n    Condition\n");
        for (String filter : filters) {
            text.append("      - ").append(filter).append('\n');
        }
        ConditionProfileCollection profiles = ConditionProfileCollection.defaults();
        try {
            profiles.replaceActiveModel(ConditionTextParser.parse(text.toString()));
        } catch (ConditionTextParser.ParseException exception) {
            // A filter that fails to parse fails the test, so callers need not declare the checked
            // exception.
            throw new AssertionError(exception);
        }
        ConditionEditorPersistence.saveProfiles(profiles);
    }

    /**
     * A level 1 librarian one block from the player, seen by the client too.
     */
    Villager librarian() {
        // Each call adds another villager at the same spot. Callers move or re-profession it as
        // needed.
        Villager villager = EntityType.VILLAGER.create(this.level, EntitySpawnReason.NATURAL);
        villager.setVillagerData(villager.getVillagerData().withProfession(
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.LIBRARIAN)
        ));
        villager.setPos(1.5D, 64.0D, 0.5D);
        this.level.addFreshEntity(villager);
        // The handlers hear of it as a load, as they would for a chunk or entity load.
        VillagerOrdinancePacketHandlers.handleVillagerLoad(villager, NitwitPolicyHook.CHUNK_OR_ENTITY_LOAD, false, false);
        // The same instance goes into the client level, so a change on either side is seen on both
        // at once.
        this.minecraft.level.addEntity(villager);
        return villager;
    }

    /**
     * The player looks at the villager and uses it with an empty hand. The client's use hook runs
     * first; unless it fails the use, the server's runs, and when that passes the game opens the
     * trade screen on both sides.
     */
    void use(Villager villager) {
        // The client hook reads what the player looks at from the hit result.
        this.minecraft.hitResult = new EntityHitResult(villager);
        InteractionResult clientResult = UseEntityCallback.EVENT.invoker()
            .interact(this.minecraft.player, this.minecraft.level, InteractionHand.MAIN_HAND, villager, null);
        if (clientResult != InteractionResult.FAIL && VillagerOrdinancePacketHandlers.handleVillagerInteraction(
            this.serverPlayer,
            InteractionHand.MAIN_HAND,
            villager,
            FabricVillagerOrdinanceNetworking::sendToPlayer
        ) == InteractionResult.PASS) {
            int villagerLevel = villager.getVillagerData().level();
            villager.openTradingScreen(this.serverPlayer, villager.getDisplayName(), villagerLevel);
            // The client half of opening the trade screen: a menu under the container id, offers,
            // level and xp the server last sent.
            MerchantMenu menu = new MerchantMenu(this.serverPlayer.getLastSentMerchantContainerId(), new ClientSideMerchant(this.minecraft.player));
            menu.setOffers(this.serverPlayer.getLastSentMerchantOffers());
            menu.setMerchantLevel(villagerLevel);
            menu.setXp(villager.getVillagerXp());
            menu.setShowProgressBar(true);
            this.minecraft.player.containerMenu = menu;
            this.minecraft.setScreen(new MerchantScreen(menu, this.minecraft.player.getInventory(), villager.getDisplayName()));
        }
        // Delivers what the hooks and the screen opening sent before the caller looks.
        this.pump();
    }

    /**
     * One server tick and one client tick, each followed by the loader's end-of-tick event.
     */
    void tick() {
        this.server.tickServer(() -> true);
        // The mod's server tick runs after the game's tick, with its sends queued the same way.
        VillagerOrdinancePacketHandlers.tickServer(this.server, FabricVillagerOrdinanceNetworking::sendToPlayer);
        this.minecraft.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this.minecraft);
        this.pump();
    }

    /**
     * Delivers what either side sent until both are quiet.
     */
    void pump() {
        // Replies sent while one round is delivered go out in the next round. Sixteen rounds bound
        // a ping-pong that never settles, which fails instead of looping forever.
        for (int round = 0; round < 16; round++) {
            List<ClientPlayNetworking.SentPayload> toServer = ClientPlayNetworking.takeSent();
            List<ServerPlayNetworking.SentPayload> toClient = ServerPlayNetworking.takeSent(this.serverPlayer);
            if (toServer.isEmpty() && toClient.isEmpty()) {
                return;
            }
            // The server receives first, then the client, within each round.
            toServer.forEach(payload -> ServerPlayNetworking.receive(this.serverPlayer, payload.id(), payload.buffer()));
            toClient.forEach(payload -> ClientPlayNetworking.receive(payload.id(), payload.buffer()));
        }
        throw new AssertionError("The connection never went quiet");
    }

    /**
     * Clicks the middle of the visible widget showing that label on the open screen.
     */
    void click(String label) {
        this.click(label, 0);
    }

    /**
     * Clicks the nth (from 0) visible widget showing that label, for rows that repeat their
     * buttons.
     */
    void click(String label, int nth) {
        // Only visible widgets count, and nth counts among matches only. A disabled widget can
        // still be found here, though labels() leaves it out.
        AbstractWidget widget = this.minecraft.screen.children().stream()
            .filter(candidate -> candidate.visible && candidate.getMessage().getString().equals(label))
            .skip(nth)
            .findFirst()
            .orElseThrow(() -> new AssertionError("No " + label + " #" + nth + " on " + this.minecraft.screen.getClass().getSimpleName() + ": " + this.labels()));
        // The middle, kept fractional: a width of 41 gives an offset of 20.5.
        this.clickAt(widget.getX() + widget.getWidth() / 2.0D, widget.getY() + widget.getHeight() / 2.0D);
    }

    /**
     * Types the text into the focused widget, a line break as Enter.
     */
    void type(String text) {
        text.codePoints().forEach(codePoint -> {
            // A line break becomes one Enter press. Anything else, including a code point outside
            // the BMP, arrives as a single character event.
            if (codePoint == '\n') {
                this.key(GLFW.GLFW_KEY_ENTER, 1);
            } else {
                this.minecraft.keyboardHandler.charTyped(new CharacterEvent(codePoint, 0));
            }
        });
    }

    /**
     * Presses and releases a key that many times.
     */
    void key(int key, int times) {
        for (int count = 0; count < times; count++) {
            // Each press is followed by its release, so a held key is never left behind.
            this.minecraft.keyboardHandler.keyPress(GLFW.GLFW_PRESS, new KeyEvent(key, 0, 0));
            this.minecraft.keyboardHandler.keyPress(GLFW.GLFW_RELEASE, new KeyEvent(key, 0, 0));
        }
    }

    /**
     * A left click on the open screen at that place.
     */
    void clickAt(double x, double y) {
        this.minecraft.screen.mouseClicked(new MouseButtonEvent(x, y, 0), false);
        // Whatever the click sent is delivered before the caller asserts.
        this.pump();
    }

    /**
     * The labels of the widgets that can be clicked now.
     */
    List<String> labels() {
        return this.minecraft.screen.children().stream()
            .filter(widget -> widget.visible && widget.active)
            .map(widget -> widget.getMessage().getString())
            .toList();
    }

    /**
     * What the open screen draws in one frame.
     */
    GuiGraphicsExtractor frame() {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        this.minecraft.screen.extractRenderState(graphics, 0, 0, 0.0F);
        return graphics;
    }

    List<String> shown() {
        return this.frame().drawnText();
    }

    /**
     * The last chat or overlay message the server sent the player.
     */
    String lastMessage() {
        List<Component> messages = this.serverPlayer.getReceivedMessages();
        // An empty string when nothing was received.
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1).getString();
    }

    SyncedVillagerState synced(Villager villager) {
        // Reads the client's synced view, so it only shows what reached the client after a pump.
        return VillagerOrdinanceClientSyncState.stateFor(villager.getUUID())
            .orElseThrow(() -> new AssertionError("Nothing synced for the villager"));
    }

    static VillagerTarget target(Villager villager) {
        return VillagerInspectionPolicy.targetFor(villager);
    }
}
