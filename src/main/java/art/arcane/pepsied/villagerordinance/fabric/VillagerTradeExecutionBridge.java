/*
 * Sends villager trade events to server-side handling through reflection. All three static fields
 * are resolved when the class is first loaded. A failure to find the runtime field or the runtime
 * method throws from the static initializer, even when the packet handler method exists.
 * handleTradeExecuted prefers a static handleVillagerTradeExecuted on
 * VillagerOrdinancePacketHandlers. Without it, the call goes to the same-named method on the
 * object held in its SERVER_RUNTIME field.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

public final class VillagerTradeExecutionBridge {
    /**
     * Null when the packet handler declares no such method; handleTradeExecuted then uses the
     * runtime path.
     */
    private static final Method PACKET_HANDLER_METHOD = resolvePacketHandlerMethod();
    private static final Field SERVER_RUNTIME_FIELD = resolveServerRuntimeField();
    private static final Method SERVER_RUNTIME_METHOD = resolveServerRuntimeMethod();

    private VillagerTradeExecutionBridge() {
    }

    // Uses the packet handler's hook when present, otherwise calls the server runtime directly.
    public static void handleTradeExecuted(Villager villager, MerchantOffer offer) {
        try {
            if (PACKET_HANDLER_METHOD != null) {
                // A null receiver is used because the method is called as a static method.
                PACKET_HANDLER_METHOD.invoke(null, villager, offer);
                return;
            }

            // The field is static, so get(null) reads the runtime object currently stored in it.
            Object runtime = SERVER_RUNTIME_FIELD.get(null);
            SERVER_RUNTIME_METHOD.invoke(runtime, villager, offer);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to dispatch villager trade execution to the server runtime", exception);
        }
    }

    private static Method resolvePacketHandlerMethod() {
        try {
            // getDeclaredMethod finds only methods declared directly on that class, not inherited
            // ones.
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
            // setAccessible allows reading the field even if it is private.
            Field field = VillagerOrdinancePacketHandlers.class.getDeclaredField("SERVER_RUNTIME");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to resolve Villager Ordinance server runtime bridge", exception);
        }
    }

    private static Method resolveServerRuntimeMethod() {
        try {
            // The lookup uses the field's declared type, not the runtime class of its value, so
            // the method must be declared on that type itself.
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
