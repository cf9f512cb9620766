// Plain stand-in for Minecraft's IdentifierArgument, which is not served here.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;

import net.minecraft.resources.Identifier;

/**
 * An argument taking an identifier such as minecraft:emerald.
 */
public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }
}
