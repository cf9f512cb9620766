// Plain stand-in for Minecraft's SharedSuggestionProvider, which is not served here.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.concurrent.CompletableFuture;

import net.minecraft.resources.Identifier;

/**
 * A command source that can offer completions.
 */
public interface SharedSuggestionProvider {
    /**
     * Offers the ids whose full form, or path alone, starts with what was typed.
     */
    static CompletableFuture<Suggestions> suggestResource(Iterable<Identifier> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemaining();
        for (Identifier id : ids) {
            if (id.toString().startsWith(typed) || id.getPath().startsWith(typed)) {
                builder.suggest(id.toString());
            }
        }
        return builder.buildFuture();
    }
}
