// Plain stand-in for Minecraft's CommandSourceStack, which is not served here.
package net.minecraft.commands;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * Who runs a command: its feedback and failures go to the source's output (a player's chat).
 */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Consumer<Component> output;

    public CommandSourceStack(Consumer<Component> output) {
        this.output = Objects.requireNonNull(output, "output");
    }

    /**
     * The flag asks for the message to be told to the server's operators too; no one else listens
     * here.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        this.output.accept(message.get());
    }

    public void sendFailure(Component message) {
        this.output.accept(message);
    }
}
