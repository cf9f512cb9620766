/*
 * Keeps a per-thread stack of item display contexts so code running deeper in an item render can
 * read the context the enclosing call set. Callers push before rendering and pop afterwards, in
 * nested order.
 */
package art.arcane.pepsied.villagerordinance.client.render;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

import net.minecraft.world.item.ItemDisplayContext;

public final class PickedVillagerSpecialModelRenderContext {
    private static final ThreadLocal<Deque<ItemDisplayContext>> DISPLAY_CONTEXT_STACK =
        ThreadLocal.withInitial(ArrayDeque::new);

    private PickedVillagerSpecialModelRenderContext() {
    }

    public static void push(ItemDisplayContext displayContext) {
        DISPLAY_CONTEXT_STACK.get().push(displayContext);
    }

    public static void pop() {
        Deque<ItemDisplayContext> stack = DISPLAY_CONTEXT_STACK.get();
        // Extra pops on an empty stack are ignored.
        if (!stack.isEmpty()) {
            stack.pop();
        }
        // Once empty, the thread's deque is discarded; the next get creates a new one.
        if (stack.isEmpty()) {
            DISPLAY_CONTEXT_STACK.remove();
        }
    }

    public static Optional<ItemDisplayContext> current() {
        // Empty when nothing is pushed.
        return Optional.ofNullable(DISPLAY_CONTEXT_STACK.get().peek());
    }
}
