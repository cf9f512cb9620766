// Plain stand-in for Minecraft's CommandBuildContext, which is not served here.
package net.minecraft.commands;

/**
 * The registries commands are built against.
 */
public interface CommandBuildContext {
}
