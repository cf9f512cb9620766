// Plain stand-in for JEI's IGuiHandlerRegistration, which is not served here.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/**
 * Given by JEI to each plugin to add its screen handlers.
 */
public interface IGuiHandlerRegistration {
    void addGlobalGuiHandler(IGlobalGuiHandler handler);

    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> screenClass, IGuiContainerHandler<T> handler);
}
