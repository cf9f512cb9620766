// Plain stand-in for JEI's IModPlugin, which is not served here.
package mezz.jei.api;

import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.resources.Identifier;

/**
 * A mod's plugin, made by JEI for each class marked @JeiPlugin.
 */
public interface IModPlugin {
    Identifier getPluginUid();

    default void registerGuiHandlers(IGuiHandlerRegistration registration) {
    }
}
