// Plain stand-in for Fabric API's FabricClientCommandSource, which is not served here.
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

/**
 * Who runs a client command: feedback and errors go to the player's chat.
 */
public interface FabricClientCommandSource extends SharedSuggestionProvider {
    void sendFeedback(Component message);

    void sendError(Component message);
}
