// Plain stand-in for JEI's IGlobalGuiHandler, which is not served here.
package mezz.jei.api.gui.handlers;

import java.util.List;

import net.minecraft.client.renderer.Rect2i;

/**
 * Areas of whatever screen is open that JEI's overlay keeps clear of.
 */
public interface IGlobalGuiHandler {
    default List<Rect2i> getGuiExtraAreas() {
        return List.of();
    }
}
