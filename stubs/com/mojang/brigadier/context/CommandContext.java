// Plain stand-in for Brigadier's CommandContext, which is not served here.
package com.mojang.brigadier.context;

import java.util.Map;
import java.util.Objects;

/**
 * A command being run: who runs it and the values of its arguments by name.
 */
public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;

    public CommandContext(S source, Map<String, Object> arguments) {
        this.source = source;
        this.arguments = Map.copyOf(arguments);
    }

    public S getSource() {
        return this.source;
    }

    /**
     * Throws IllegalArgumentException when there is no such argument or it is not of that class.
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = this.arguments.get(Objects.requireNonNull(name, "name"));
        // int.class never matches here; Brigadier maps primitives to their wrappers.
        if (!type.isInstance(value)) {
            throw new IllegalArgumentException("No argument " + name + " of " + type.getSimpleName());
        }
        return type.cast(value);
    }
}
