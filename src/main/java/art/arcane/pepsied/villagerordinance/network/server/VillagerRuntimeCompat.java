/*
 * Resolves and invokes Villager members reflectively where a method may or may not take a trailing
 * ServerLevel. Resolution tries the given signature first, then the same signature with
 * ServerLevel appended. Invocation compares the method's parameter count with the arguments
 * supplied and appends the villager's level when exactly one more is expected, so callers pass the
 * same arguments whichever variant was found.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.villager.Villager;

final class VillagerRuntimeCompat {
    private VillagerRuntimeCompat() {
    }

    // Falls back to the same signature with a trailing ServerLevel parameter when the plain one is absent.
    static Method resolveVillagerMethodWithOptionalServerLevel(String name, Class<?>... parameterTypes) {
        Objects.requireNonNull(name, "name");
        // A null parameter array means no parameters; copying keeps the caller's array unchanged
        // when a parameter is appended.
        Class<?>[] safeParameterTypes = parameterTypes == null ? new Class<?>[0] : Arrays.copyOf(parameterTypes, parameterTypes.length);
        try {
            return RuntimeReflectionResolver.resolveDeclaredMethod(Villager.class, name, safeParameterTypes);
        } catch (IllegalStateException exception) {
            // For updateTrades with no parameter types, this retries as updateTrades(ServerLevel);
            // a second failure propagates to the caller.
            Class<?>[] levelAwareParameterTypes = Arrays.copyOf(safeParameterTypes, safeParameterTypes.length + 1);
            levelAwareParameterTypes[levelAwareParameterTypes.length - 1] = ServerLevel.class;
            return RuntimeReflectionResolver.resolveDeclaredMethod(Villager.class, name, levelAwareParameterTypes);
        }
    }

    /**
     * Returns null rather than throwing when the resolver reports the field with an
     * IllegalStateException.
     */
    static Field resolveOptionalVillagerField(String name) {
        Objects.requireNonNull(name, "name");
        try {
            return RuntimeReflectionResolver.resolveDeclaredField(Villager.class, name);
        } catch (IllegalStateException exception) {
            return null;
        }
    }

    // Appends the villager's ServerLevel when the method expects one more trailing ServerLevel argument.
    static Object invokeVillagerMethod(Villager villager, Method method, Object... args) throws ReflectiveOperationException {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(method, "method");
        // A null argument array counts as no arguments.
        Object[] safeArgs = args == null ? new Object[0] : Arrays.copyOf(args, args.length);
        if (expectsTrailingServerLevel(method, safeArgs.length)) {
            Object[] levelAwareArgs = Arrays.copyOf(safeArgs, safeArgs.length + 1);
            levelAwareArgs[levelAwareArgs.length - 1] = serverLevel(villager);
            return method.invoke(villager, levelAwareArgs);
        }
        return method.invoke(villager, safeArgs);
    }

    /**
     * For updateTrades(ServerLevel) called with 0 arguments, the parameter count 1 equals 0 + 1
     * and the last parameter accepts a ServerLevel, so this returns true.
     */
    private static boolean expectsTrailingServerLevel(Method method, int suppliedArgumentCount) {
        Class<?>[] parameterTypes = method.getParameterTypes();
        return parameterTypes.length == suppliedArgumentCount + 1
                && parameterTypes[parameterTypes.length - 1].isAssignableFrom(ServerLevel.class);
    }

    private static ServerLevel serverLevel(Villager villager) {
        // The cast throws ClassCastException if the villager's level is not a ServerLevel.
        return (ServerLevel) villager.level();
    }
}
