// Plain stand-in for Brigadier's Command, which is not served here.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * What a command node runs; the result is a count of what it did.
 */
@FunctionalInterface
public interface Command<S> {
    /**
     * Lacks the SINGLE_SUCCESS constant.
     */
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
