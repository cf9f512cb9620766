// Plain stand-in for Brigadier's LiteralCommandNode, which is not served here.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;

/**
 * A node matched by its name typed as is.
 */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command) {
        super(literal, command);
    }
}
