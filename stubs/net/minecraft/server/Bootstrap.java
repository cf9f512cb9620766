// Plain stand-in for Minecraft's Bootstrap, which is not served here.
package net.minecraft.server;

import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The game's start-up step; until bootStrap() has run, checkBootstrapCalled throws.
 */
public final class Bootstrap {
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (!isBootstrapped) {
            // Loading the registries loads every class that fills them.
            BuiltInRegistries.ITEM.size();
            isBootstrapped = true;
        }
    }

    public static void checkBootstrapCalled(Supplier<String> callerSupplier) {
        if (!isBootstrapped) {
            throw new IllegalArgumentException("Not bootstrapped (called from " + callerSupplier.get() + ")");
        }
    }
}
