// Plain stand-in for Brigadier's ArgumentBuilder, which is not served here.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Builds a command node with the nodes under it and the command it runs.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> arguments = new ArrayList<>();
    private Command<S> command;

    protected abstract T getThis();

    public T then(ArgumentBuilder<S, ?> argument) {
        this.arguments.add(Objects.requireNonNull(argument, "argument"));
        return this.getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return this.getThis();
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public abstract CommandNode<S> build();

    /**
     * Adds the nodes built from the children to the node.
     */
    protected <N extends CommandNode<S>> N withChildren(N node) {
        // Children are built only here; Brigadier builds each child when then is called.
        for (ArgumentBuilder<S, ?> argument : this.arguments) {
            node.addChild(argument.build());
        }
        return node;
    }
}
