// Plain stand-in for EventBus 7's BusGroup, which is not served here.
package net.minecraftforge.eventbus.api.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

/**
 * One bus per event type (its exact class). Events are posted by the host.
 */
public final class BusGroup {
    private final String name;
    private final Map<Class<?>, EventBus<?>> buses = new ConcurrentHashMap<>();

    public BusGroup(String name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    @SuppressWarnings("unchecked")
    <E> EventBus<E> bus(Class<E> eventType) {
        return (EventBus<E>) this.buses.computeIfAbsent(Objects.requireNonNull(eventType, "eventType"), ignored -> new EventBus<>());
    }

    /**
     * Adds each @SubscribeEvent instance method of the object as a listener of its one parameter's
     * event type; a method returning boolean cancels the event when it returns true.
     */
    @SuppressWarnings("unchecked")
    public void register(Object listener) {
        Objects.requireNonNull(listener, "listener");
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class)) {
                continue;
            }
            if (method.getParameterCount() != 1 || Modifier.isStatic(method.getModifiers())) {
                throw new IllegalArgumentException("Listener " + method + " must be an instance method taking one event");
            }
            method.setAccessible(true);
            boolean cancelling = method.getReturnType() == boolean.class;
            ((EventBus<Object>) this.bus(method.getParameterTypes()[0])).addCancellingListener(event -> {
                try {
                    Object result = method.invoke(listener, event);
                    return cancelling && (Boolean) result;
                } catch (InvocationTargetException exception) {
                    if (exception.getCause() instanceof RuntimeException runtimeException) {
                        throw runtimeException;
                    }
                    throw new IllegalStateException("Listener " + method + " failed", exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            });
        }
    }

    /**
     * Host side: hands the event to the listeners of its class in this group; true when one
     * cancelled it.
     */
    @SuppressWarnings("unchecked")
    public boolean post(Object event) {
        return ((EventBus<Object>) this.bus(event.getClass())).post(event);
    }

    @Override
    public String toString() {
        return "BusGroup[" + this.name + "]";
    }
}
