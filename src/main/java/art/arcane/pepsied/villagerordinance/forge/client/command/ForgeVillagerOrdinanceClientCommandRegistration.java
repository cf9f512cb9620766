/*
 * Registers a client-side command tree, `villagerordinance locate <kind> <query>`, through Forge's
 * client-command event. Each kind maps to one locate query type and suggests identifiers from a
 * matching registry. Running the command hands the typed query to the locate controller, along
 * with a sender that forwards to the server and a sink that reports results in chat. Call
 * `register()` once during client setup so the listener is attached before the event fires.
 */
package art.arcane.pepsied.villagerordinance.forge.client.command;

import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.forge.network.ForgeVillagerOrdinanceNetworking;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;

public final class ForgeVillagerOrdinanceClientCommandRegistration {
    private ForgeVillagerOrdinanceClientCommandRegistration() {}

    /**
     * The listener only receives events posted after it is added, so a late call would leave the
     * command tree unregistered.
     */
    public static void register() {
        RegisterClientCommandsEvent.BUS.addListener(ForgeVillagerOrdinanceClientCommandRegistration::onRegisterClientCommands);
    }

    private static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // Four kinds (item, sell, firstbuy, secondbuy) share the item registry for suggestions and
        // differ only in the query type sent. The enchantment ID set is obtained once, when the
        // tree is built here.
        event.getDispatcher().register(Commands.literal("villagerordinance")
            .then(Commands.literal("locate")
                .then(locateArgument("enchantment", VillagerLocateQueryType.ENCHANTMENT, Minecraft12111Compat.registeredEnchantmentIds()))
                .then(locateArgument("item", VillagerLocateQueryType.ITEM, BuiltInRegistries.ITEM.keySet()))
                .then(locateArgument("sell", VillagerLocateQueryType.SELL_ITEM, BuiltInRegistries.ITEM.keySet()))
                .then(locateArgument("firstbuy", VillagerLocateQueryType.FIRST_BUY_ITEM, BuiltInRegistries.ITEM.keySet()))
                .then(locateArgument("secondbuy", VillagerLocateQueryType.SECOND_BUY_ITEM, BuiltInRegistries.ITEM.keySet()))
                .then(locateArgument("profession", VillagerLocateQueryType.PROFESSION, BuiltInRegistries.VILLAGER_PROFESSION.keySet()))
            )
        );
    }

    /**
     * Builds `<literal> <query>`, where query is a required identifier. A bare `diamond` parses
     * with the default namespace, so the controller receives `minecraft:diamond`.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> locateArgument(String literal, VillagerLocateQueryType queryType, Iterable<Identifier> suggestions) {
        return Commands.literal(literal)
            .then(Commands.argument("query", IdentifierArgument.id())
                .suggests((context, builder) -> SharedSuggestionProvider.suggestResource(suggestions, builder))
                .executes(context -> VillagerLocateClientController.requestLocate(queryType, context.getArgument("query", Identifier.class).toString(), ForgeVillagerOrdinanceNetworking::sendToServer, new VillagerLocateClientController.FeedbackSink() {
                    @Override
                    public void feedback(Component message) {
                        // Passing `false` keeps the message from being broadcast to other
                        // operators.
                        context.getSource().sendSuccess(() -> message, false);
                    }

                    @Override
                    public void error(Component message) {
                        // Errors appear as failure-styled chat lines rather than normal feedback.
                        context.getSource().sendFailure(message);
                    }
                }))
            );
    }
}
