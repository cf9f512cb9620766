// Plain stand-in for Minecraft's IdentifierArgument, which is not served here.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.Identifier;

/**
 * An argument taking an identifier such as minecraft:emerald.
 */
public class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() {
        return new IdentifierArgument();
    }

    /**
     * Reads up to the next space; a bare path is in the minecraft namespace.
     */
    @Override
    public Identifier parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        StringBuilder text = new StringBuilder();
        // Ends at a space only; Minecraft's reader ends at any character an identifier can't hold.
        while (reader.canRead() && reader.peek() != ' ') {
            text.append(reader.peek());
            reader.skip();
        }
        Identifier identifier = Identifier.tryParse(text.toString());
        if (identifier == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid identifier: " + text);
        }
        return identifier;
    }
}
