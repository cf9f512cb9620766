/*
 * Lets a screen report rectangles to keep clear of an overlay, with helpers that collect visible
 * widgets' bounds and freeze the collected list.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

public interface VillagerOrdinanceJeiExclusionProvider {
    List<JeiExclusionArea> villagerOrdinanceJeiExclusionAreas();

    static void addWidgetArea(List<JeiExclusionArea> areas, AbstractWidget widget) {
        // Null or hidden widgets add no area.
        if (widget != null && widget.visible) {
            areas.add(JeiExclusionArea.fromWidget(widget));
        }
    }

    /**
     * Empty input returns the shared empty list. Otherwise it returns an unmodifiable copy, so
     * later changes to the source list do not show in the result.
     */
    static List<JeiExclusionArea> copyOf(List<JeiExclusionArea> areas) {
        if (areas.isEmpty()) {
            return List.of();
        }
        return List.copyOf(new ArrayList<>(areas));
    }

    record JeiExclusionArea(int x, int y, int width, int height) {
        public static JeiExclusionArea fromWidget(AbstractWidget widget) {
            return new JeiExclusionArea(widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight());
        }
    }
}
