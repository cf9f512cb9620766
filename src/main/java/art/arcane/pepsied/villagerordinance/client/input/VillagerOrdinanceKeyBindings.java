/*
 * Registers one client key mapping for toggling an overlay under its own controls category, and
 * exposes it through a static accessor.
 */
package art.arcane.pepsied.villagerordinance.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.resources.Identifier;

public final class VillagerOrdinanceKeyBindings {
    private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
        Identifier.fromNamespaceAndPath("villager_ordinance", "controls")
    );

    /**
     * The key code is the unknown key, so the mapping starts unbound and a player must assign a
     * key before it does anything.
     */
    private static final KeyMapping TOGGLE_OVERLAY = new KeyMapping(
        "key.villager_ordinance.toggle_overlay",
        InputConstants.Type.KEYSYM,
        InputConstants.UNKNOWN.getValue(),
        CATEGORY
    );

    private VillagerOrdinanceKeyBindings() {
    }

    public static KeyMapping toggleOverlay() {
        return TOGGLE_OVERLAY;
    }
}
