// Plain stand-in for Forge's RegisterEvent, which is not served here.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/**
 * Posted by the loader on each mod bus group, once per registry, after the mods are constructed
 * and before common setup.
 */
public record RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
}
