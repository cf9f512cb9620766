// Plain stand-in for Fabric API's Event, which is not served here.
package net.fabricmc.fabric.api.event;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Keeps the listeners registered on it; the invoker is one callback that runs them in
 * registration order, built once over the live list so later listeners are seen too.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = Objects.requireNonNull(invokerFactory, "invokerFactory").apply(Collections.unmodifiableList(this.listeners));
    }

    public void register(T listener) {
        this.listeners.add(Objects.requireNonNull(listener, "listener"));
    }

    /**
     * What the host calls to fire the event.
     */
    public T invoker() {
        return this.invoker;
    }
}
