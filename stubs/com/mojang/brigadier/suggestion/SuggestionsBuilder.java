// Plain stand-in for Brigadier's SuggestionsBuilder, which is not served here.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

/**
 * Gathers completions for the text typed so far.
 */
public class SuggestionsBuilder {
    private final String remaining;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String remaining) {
        this.remaining = Objects.requireNonNull(remaining, "remaining");
    }

    public String getRemaining() {
        return this.remaining;
    }

    public SuggestionsBuilder suggest(String text) {
        // Keeps text equal to what is typed; Brigadier drops it.
        this.suggestions.add(Objects.requireNonNull(text, "text"));
        return this;
    }

    public CompletableFuture<Suggestions> buildFuture() {
        return CompletableFuture.completedFuture(new Suggestions(this.suggestions));
    }
}
