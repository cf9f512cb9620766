// Plain stand-in for Brigadier's ArgumentType, which is not served here.
package com.mojang.brigadier.arguments;

/**
 * The kind of value a command argument takes.
 */
public interface ArgumentType<T> {
}
