// Plain stand-in for Brigadier's ArgumentType, which is not served here.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * The kind of value a command argument takes.
 */
public interface ArgumentType<T> {
    /**
     * Reads the value from the reader's cursor, leaving the cursor after it.
     */
    T parse(StringReader reader) throws CommandSyntaxException;
}
