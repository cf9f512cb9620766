// Plain stand-in for Brigadier's CommandSyntaxException, which is not served here.
package com.mojang.brigadier.exceptions;

/**
 * Checked, so callers of parsers that throw it must catch or declare it.
 */
public class CommandSyntaxException extends Exception {
    /**
     * Brigadier has no string constructor.
     */
    public CommandSyntaxException(String message) {
        super(message);
    }
}
