// Plain stand-in for Brigadier's CommandNode, which is not served here.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A node of the command tree: its name, the command it runs (null if it only leads on) and the
 * nodes under it.
 */
public class CommandNode<S> {
    private final String name;
    private final Command<S> command;
    private final List<CommandNode<S>> children = new ArrayList<>();

    public CommandNode(String name, Command<S> command) {
        this.name = Objects.requireNonNull(name, "name");
        this.command = command;
    }

    public void addChild(CommandNode<S> child) {
        // Same-named children are both kept; Brigadier merges them.
        this.children.add(Objects.requireNonNull(child, "child"));
    }

    public String getName() {
        return this.name;
    }

    public Command<S> getCommand() {
        return this.command;
    }

    public List<CommandNode<S>> getChildren() {
        return List.copyOf(this.children);
    }
}
