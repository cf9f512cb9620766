// Plain stand-in for Brigadier's Suggestions, which is not served here.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * The completions offered for what was typed.
 */
public record Suggestions(List<String> list) {
    public Suggestions {
        list = List.copyOf(list);
    }
}
