// Plain stand-in for EventBus 7's EventBus, which is not served here.
package net.minecraftforge.eventbus.api.bus;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * The listeners of one event type within a bus group, called in the order they were added. A
 * listener that answers true cancels the event: the later ones are skipped.
 */
public final class EventBus<E> {
    private final List<Predicate<E>> listeners = new CopyOnWriteArrayList<>();

    EventBus() {
    }

    /**
     * The group's bus for that event type, made on first use.
     */
    public static <E> EventBus<E> create(BusGroup group, Class<E> eventType) {
        return group.bus(eventType);
    }

    public void addListener(Consumer<E> listener) {
        Objects.requireNonNull(listener, "listener");
        this.listeners.add(event -> {
            listener.accept(event);
            return false;
        });
    }

    void addCancellingListener(Predicate<E> listener) {
        this.listeners.add(listener);
    }

    /**
     * True when a listener cancelled the event.
     */
    boolean post(E event) {
        // Listeners run only in the order they were added. EventBus itself also orders listeners
        // by priority.
        for (Predicate<E> listener : this.listeners) {
            if (listener.test(event)) {
                return true;
            }
        }
        return false;
    }
}
