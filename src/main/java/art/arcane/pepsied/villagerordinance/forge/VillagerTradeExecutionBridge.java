/*
 * Forwards a completed villager trade to the server runtime through reflection. It prefers a
 * static handleVillagerTradeExecuted on VillagerOrdinancePacketHandlers. If that method is absent,
 * it reads the SERVER_RUNTIME field and calls the same-named method on that object. All three
 * reflective handles are resolved once, during class initialization.
 */
package art.arcane.pepsied.villagerordinance.forge;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTradeExecutionBridge {
    /**
     * Initializers run in declaration order, and SERVER_RUNTIME_METHOD reads SERVER_RUNTIME_FIELD,
     * so these lines cannot be reordered. The field and runtime method are resolved even when the
     * static handler exists, and a failure there aborts class initialization.
     */
    private static final Method PACKET_HANDLER_METHOD = resolvePacketHandlerMethod();
    private static final Field SERVER_RUNTIME_FIELD = resolveServerRuntimeField();
    private static final Method SERVER_RUNTIME_METHOD = resolveServerRuntimeMethod();

    private VillagerTradeExecutionBridge() {
    }

    public static void handleTradeExecuted(Villager villager, MerchantOffer offer) {
        try {
            if (PACKET_HANDLER_METHOD != null) {
                // The handler is static, so it is invoked with a null receiver.
                PACKET_HANDLER_METHOD.invoke(null, villager, offer);
                return;
            }

            // Fall back to calling the hook directly on the server runtime instance
            Object runtime = SERVER_RUNTIME_FIELD.get(null);
            SERVER_RUNTIME_METHOD.invoke(runtime, villager, offer);
        } catch (ReflectiveOperationException exception) {
            // Any reflective failure, including an exception thrown by the hook itself and wrapped
            // by invoke, reaches the trade caller as an unchecked IllegalStateException.
            throw new IllegalStateException("Failed to dispatch villager trade execution to the server runtime", exception);
        }
    }

    private static Method resolvePacketHandlerMethod() {
        try {
            return VillagerOrdinancePacketHandlers.class.getDeclaredMethod(
                    "handleVillagerTradeExecuted",
                    Villager.class,
                    MerchantOffer.class
            );
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static Field resolveServerRuntimeField() {
        try {
            Field field = VillagerOrdinancePacketHandlers.class.getDeclaredField("SERVER_RUNTIME");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to resolve Villager Ordinance server runtime bridge", exception);
        }
    }

    private static Method resolveServerRuntimeMethod() {
        try {
            Method method = SERVER_RUNTIME_FIELD.getType().getDeclaredMethod(
                    "handleVillagerTradeExecuted",
                    Villager.class,
                    MerchantOffer.class
            );
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to resolve the villager trade execution runtime hook", exception);
        }
    }
}
