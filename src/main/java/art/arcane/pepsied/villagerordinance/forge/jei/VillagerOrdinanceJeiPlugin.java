/*
 * Reports screen regions to JEI so that its ingredient overlay stays out of areas claimed by
 * Villager Ordinance screens. Any screen implementing VillagerOrdinanceJeiExclusionProvider
 * supplies those areas, and toRectangles converts them to Rect2i. The merchant screen reports
 * through a container handler, while other screens go through a global handler that skips
 * container screens.
 */
package art.arcane.pepsied.villagerordinance.forge.jei;

import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceJeiExclusionProvider;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceMerchantScreen;

import java.util.List;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.gui.handlers.IGlobalGuiHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.Identifier;

@JeiPlugin
public final class VillagerOrdinanceJeiPlugin implements IModPlugin {
    private static final Identifier PLUGIN_UID = Identifier.fromNamespaceAndPath("villager_ordinance", "jei");

    @Override
    public Identifier getPluginUid() {
        return PLUGIN_UID;
    }

    @Override
    public void registerGuiHandlers(IGuiHandlerRegistration registration) {
        registration.addGuiContainerHandler(VillagerOrdinanceMerchantScreen.class, new MerchantOverlayHandler());
        registration.addGlobalGuiHandler(new OverlayGlobalGuiHandler());
    }

    private static final class MerchantOverlayHandler implements IGuiContainerHandler<VillagerOrdinanceMerchantScreen> {
        @Override
        public List<Rect2i> getGuiExtraAreas(VillagerOrdinanceMerchantScreen screen) {
            return toRectangles(screen);
        }
    }

    private static final class OverlayGlobalGuiHandler implements IGlobalGuiHandler {
        @Override
        public List<Rect2i> getGuiExtraAreas() {
            Screen screen = Minecraft.getInstance().screen;
            // Container screens are left to container handlers, so the merchant screen's areas
            // come only from MerchantOverlayHandler, and other container screens get none here.
            if (screen instanceof AbstractContainerScreen<?>) {
                return List.of();
            }
            // When no screen is open, screen is null, the instanceof check fails, and an empty
            // list results.
            return toRectangles(screen);
        }
    }

    private static List<Rect2i> toRectangles(Screen screen) {
        if (screen instanceof VillagerOrdinanceJeiExclusionProvider provider) {
            // Each area's x, y, width and height map one-to-one onto a Rect2i, and toList yields
            // an unmodifiable list.
            return provider.villagerOrdinanceJeiExclusionAreas().stream()
                    .map(area -> new Rect2i(area.x(), area.y(), area.width(), area.height()))
                    .toList();
        }
        return List.of();
    }
}
