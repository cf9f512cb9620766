/*
 * Runs the client locate command through a dispatcher that the mod's registration event fills,
 * with a source that collects feedback and errors. The config sets the search distance to 10 and
 * the glow to one second; one librarian stands a block away and another twenty blocks off. The
 * test checks the searching message, the server's found reply, that only the near villager glows,
 * and that the glow lasts exactly 20 ticks. It also checks that opening a trade screen ends the
 * glow, that other query kinds each succeed, and that an enchantment query naming an item returns
 * 0 with an error.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.ClientConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The locate command as the player types it on the Fabric client, and the glow it leaves.
 */
class VillagerLocateCommandTest {
    private static final String KEY = "command.villager_ordinance.locate.";

    @TempDir
    Path directory;

    /**
     * Feedback is cleared at each run, but errors build up across the whole test, so the final
     * assertion sees every error reported.
     */
    private final List<Component> chat = new ArrayList<>();
    private final List<Component> errors = new ArrayList<>();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();

    @AfterEach
    void stopServer() {
        VillagerOrdinancePacketHandlers.clearServerRuntime();
    }

    @Test
    void theCommandSendsTheConfiguredDistanceReportsTheAnswerAndMatchesGlowUntilTheirTimeEndsOrATradeScreenOpens() throws CommandSyntaxException {
        StandInClient client = new StandInClient(this.directory);
        ClientConfigModel defaults = ClientConfigModel.defaults();
        VillagerOrdinanceConfigState.installClientConfig(new ClientConfigModel(defaults.panelPlacement(), defaults.localUiBehavior(),
            new ClientConfigModel.LocateCommandConfig(10, 1), defaults.villageTradeMenu(), defaults.pickedVillagerRender()));
        // Firing the registration event adds the mod's command tree to this dispatcher; an empty
        // build context is enough.
        ClientCommandRegistrationCallback.EVENT.invoker().register(this.dispatcher, new CommandBuildContext() {
        });
        Villager near = client.librarian();
        Villager far = client.librarian();
        far.setPos(20.5D, 64.0D, 0.5D);

        // A result of 1 marks the query as accepted; the message shows the namespaced profession
        // and the configured distance of 10.
        assertEquals(1, this.run(client, "profession librarian"));
        assertEquals(List.of(Component.translatable(KEY + "searching", "minecraft:librarian", 10)), this.chat);
        // The server's reply reaches the player only because run pumps the connection before
        // returning.
        assertEquals(Component.translatable(KEY + "found", 1, "minecraft:librarian", 1), lastMessage(client));
        // The far librarian at twenty blocks is outside the distance of 10, so only the near one
        // glows.
        assertEquals(List.of(true, false), List.of(VillagerLocateClientController.shouldForceGlow(near), VillagerLocateClientController.shouldForceGlow(far)));
        // One second of glow is 20 client ticks.
        for (int tick = 0; tick < 19; tick++) {
            client.tick();
        }
        assertTrue(VillagerLocateClientController.shouldForceGlow(near));
        client.tick();
        // The twentieth tick ends the one-second glow.
        assertFalse(VillagerLocateClientController.shouldForceGlow(near));

        // A namespaced profession works too and starts the glow again.
        this.run(client, "profession minecraft:librarian");
        assertTrue(VillagerLocateClientController.shouldForceGlow(near));
        client.use(near);
        client.tick();
        // Opening the trade screen with near, then ticking, clears its glow.
        assertFalse(VillagerLocateClientController.shouldForceGlow(near));

        // Takes any registered enchantment id, so the query is valid whichever enchantments exist.
        String enchantment = Minecraft12111Compat.registeredEnchantmentIds().iterator().next().toString();
        for (String query : List.of("enchantment " + enchantment, "item emerald", "sell paper", "firstbuy book", "secondbuy minecraft:book")) {
            assertEquals(1, this.run(client, query), query);
        }
        assertEquals(List.of(), this.errors);
        // emerald is not an enchantment, so the command returns 0 and reports the id with its
        // namespace added.
        assertEquals(0, this.run(client, "enchantment emerald"));
        assertEquals(List.of(Component.translatable(KEY + "invalid_enchantment", "minecraft:emerald")), this.errors);
    }

    /**
     * Types "/villagerordinance locate " and the query in chat; feedback and errors go to the chat.
     */
    private int run(StandInClient client, String query) throws CommandSyntaxException {
        this.chat.clear();
        int result = this.dispatcher.execute("villagerordinance locate " + query, new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                VillagerLocateCommandTest.this.chat.add(message);
            }

            @Override
            public void sendError(Component message) {
                VillagerLocateCommandTest.this.errors.add(message);
            }
        });
        // Delivers the request and the server's reply before the result is returned.
        client.pump();
        return result;
    }

    private static Component lastMessage(StandInClient client) {
        // Requires at least one received message; with none, the index would be -1 and get would
        // throw.
        List<Component> messages = client.minecraft.player.getReceivedMessages();
        return messages.get(messages.size() - 1);
    }
}
