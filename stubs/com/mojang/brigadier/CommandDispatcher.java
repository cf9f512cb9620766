// Plain stand-in for Brigadier's CommandDispatcher, which is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.HashMap;
import java.util.Map;

/**
 * The command tree: registered literals hang off its root.
 */
public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        this.root.addChild(node);
        return node;
    }

    /**
     * Runs the command typed (without the slash): each word, split at single spaces, goes to the
     * first child of the node reached so far that takes it, a literal by its name or an argument
     * whose type parses it; the node reached last runs its command with the values read.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = this.root;
        while (reader.canRead()) {
            if (node != this.root) {
                if (reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace at position " + reader.getCursor() + ": " + input);
                }
                reader.skip();
            }
            CommandNode<S> next = null;
            // Children are tried in the order added, and the first that takes the word wins.
            // Brigadier instead tries a literal named by the word before any argument.
            for (CommandNode<S> child : node.getChildren()) {
                int start = reader.getCursor();
                if (child instanceof ArgumentCommandNode<S, ?> argument) {
                    try {
                        Object value = argument.getType().parse(reader);
                        if (!reader.canRead() || reader.peek() == ' ') {
                            arguments.put(argument.getName(), value);
                            next = child;
                            break;
                        }
                    } catch (CommandSyntaxException ignored) {
                        // Another child may take the word.
                    }
                    reader.setCursor(start);
                } else if ((reader.getRemaining() + " ").startsWith(child.getName() + " ")) {
                    reader.setCursor(start + child.getName().length());
                    next = child;
                    break;
                }
            }
            if (next == null) {
                throw new CommandSyntaxException("Unknown or incorrect argument at position " + reader.getCursor() + ": " + input);
            }
            node = next;
        }
        if (node == this.root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
