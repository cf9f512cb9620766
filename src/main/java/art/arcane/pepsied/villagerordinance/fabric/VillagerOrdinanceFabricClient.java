/*
 * Sets up the Fabric client side: it loads the client config, registers the overlay key, registers
 * the client packet receivers, adds a client command, adds a right-click hook and ticks a client
 * runtime. The client command /villagerordinance locate has six subcommands, and each is built by
 * locateArgument. That method turns a typed identifier into a locate request sent through the
 * client networking, with results reported back to the command source. The right-click hook lets
 * the lead handling win over the inspector's special use. The single CLIENT_RUNTIME instance is
 * ticked at the end of every client tick and sends its packets to the server.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.client.VillagerInspectorClientHooks;
import art.arcane.pepsied.villagerordinance.client.VillagerOrdinanceClientRuntime;
import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.fabric.network.FabricVillagerOrdinanceClientNetworking;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerLeadHandler;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;

public final class VillagerOrdinanceFabricClient implements ClientModInitializer {
	/**
	 * One runtime per client process, shared across worlds and driven only by the end-of-tick hook
	 * below.
	 */
	private static final VillagerOrdinanceClientRuntime CLIENT_RUNTIME = new VillagerOrdinanceClientRuntime();

	@Override
	public void onInitializeClient() {
		VillagerOrdinanceConfigFiles.loadClientConfig();
		KeyMappingHelper.registerKeyMapping(VillagerOrdinanceKeyBindings.toggleOverlay());
		FabricVillagerOrdinanceClientNetworking.registerClientReceivers();

		// Example: "/villagerordinance locate sell minecraft:emerald" sends a SELL_ITEM query with
		// the text "minecraft:emerald". The item, sell, firstbuy and secondbuy subcommands all
		// suggest item ids but map to different query types.
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> dispatcher.register(
			ClientCommands.literal("villagerordinance")
				.then(
					ClientCommands.literal("locate")
						.then(
							locateArgument(
								"enchantment",
								VillagerLocateQueryType.ENCHANTMENT,
								Minecraft12111Compat.registeredEnchantmentIds()
							)
						)
						.then(
							locateArgument(
								"item",
								VillagerLocateQueryType.ITEM,
								BuiltInRegistries.ITEM.keySet()
							)
						)
						.then(
							locateArgument(
								"sell",
								VillagerLocateQueryType.SELL_ITEM,
								BuiltInRegistries.ITEM.keySet()
							)
						)
						.then(
							locateArgument(
								"firstbuy",
								VillagerLocateQueryType.FIRST_BUY_ITEM,
								BuiltInRegistries.ITEM.keySet()
							)
						)
						.then(
							locateArgument(
								"secondbuy",
								VillagerLocateQueryType.SECOND_BUY_ITEM,
								BuiltInRegistries.ITEM.keySet()
							)
						)
						.then(
							locateArgument(
								"profession",
								VillagerLocateQueryType.PROFESSION,
								BuiltInRegistries.VILLAGER_PROFESSION.keySet()
							)
						)
				)
		));

		// Acts only on the client; server-side clicks and non-villager entities pass straight
		// through.
		UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			if (!(entity instanceof Villager villager) || !world.isClientSide()) {
				return InteractionResult.PASS;
			}

			// A lead use is left as PASS so the lead handling decides the click instead of the
			// inspector consuming it.
			if (VillagerLeadHandler.shouldInterceptLeadUse(player, hand, villager)) {
				return InteractionResult.PASS;
			}

			return VillagerInspectorClientHooks.maybeConsumeSpecialUse(player, hand, villager);
		});
		ClientTickEvents.END_CLIENT_TICK.register(client -> CLIENT_RUNTIME.tick(
			client,
			FabricVillagerOrdinanceClientNetworking::sendToServer
		));
	}

	/**
	 * Builds "<literal> <query>", where query is parsed as an Identifier and suggested from the
	 * given ids. The ids are captured when the command is registered.
	 */
	private static LiteralArgumentBuilder<FabricClientCommandSource> locateArgument(
		String literal,
		VillagerLocateQueryType queryType,
		Iterable<Identifier> suggestions
	) {
		return ClientCommands.literal(literal)
			.then(ClientCommands.argument("query", IdentifierArgument.id())
				.suggests((context, builder) -> SharedSuggestionProvider.suggestResource(suggestions, builder))
				.executes(context -> VillagerLocateClientController.requestLocate(
					queryType,
					context.getArgument("query", Identifier.class).toString(),
					FabricVillagerOrdinanceClientNetworking::sendToServer,
					new VillagerLocateClientController.FeedbackSink() {
						// Messages from the controller go to the invoking command source, as
						// normal feedback or as error text.
						@Override
						public void feedback(Component message) {
							context.getSource().sendFeedback(message);
						}

						@Override
						public void error(Component message) {
							context.getSource().sendError(message);
						}
					}
				)));
	}
}
