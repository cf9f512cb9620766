/*
 * Supplies Mod Menu with the mod's config screen; each time the screen is opened, the constructor
 * reference builds a new VillagerOrdinanceConfigScreen from the parent screen.
 */
package art.arcane.pepsied.villagerordinance.fabric;

import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceConfigScreen;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class VillagerOrdinanceModMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return VillagerOrdinanceConfigScreen::new;
    }
}
