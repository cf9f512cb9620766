// Plain stand-in for Fabric Loader's ClientModInitializer, which is not served here.
package net.fabricmc.api;

/**
 * A "client" entry point of fabric.mod.json; on the client the loader makes one with its
 * no-argument constructor and calls onInitializeClient once, after the "main" ones.
 */
public interface ClientModInitializer {
    void onInitializeClient();
}
