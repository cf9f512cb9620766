// Plain stand-in for Fabric Loader's ModInitializer, which is not served here.
package net.fabricmc.api;

/**
 * A "main" entry point of fabric.mod.json; the loader makes one with its no-argument constructor
 * and calls onInitialize once.
 */
public interface ModInitializer {
    void onInitialize();
}
