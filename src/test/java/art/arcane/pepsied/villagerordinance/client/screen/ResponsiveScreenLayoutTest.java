/*
 * Pins the responsive layout helpers: margin and gap as step functions of screen width, and
 * wrapRow, which packs button widths into centered rows in input order and reports the bottom
 * edge.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

class ResponsiveScreenLayoutTest {
    @Test
    void marginAndGapFollowTheScreenWidth() {
        assertEquals(12, ResponsiveScreenLayout.margin(100));
        assertEquals(30, ResponsiveScreenLayout.margin(420));
        assertEquals(40, ResponsiveScreenLayout.margin(1000));
        assertEquals(6, ResponsiveScreenLayout.gap(559));
        assertEquals(8, ResponsiveScreenLayout.gap(560));
    }

    @Test
    void buttonsWrapIntoCenteredRowsInInputOrder() {
        // Traced: the area runs from 10 to 110, so it is 100 wide. 40, 4, 40 take 84, which
        // centers at 10 plus 8, giving 18 and 62. Adding 4 and 30 would exceed 100, so 30 starts a
        // new row at y 42 (20, plus height 20, plus gap 2), centered at 45. The width of 200 is
        // clamped to the full 100. The bottom is 64 plus 20, or 84.
        ResponsiveScreenLayout.WrappedRowLayout layout = ResponsiveScreenLayout.wrapRow(10, 110, 20, 20, 4, 2, 40, 40, 30, 200);

        assertEquals(List.of(
                new ResponsiveScreenLayout.ButtonBounds(18, 20, 40, 20),
                new ResponsiveScreenLayout.ButtonBounds(62, 20, 40, 20),
                new ResponsiveScreenLayout.ButtonBounds(45, 42, 30, 20),
                new ResponsiveScreenLayout.ButtonBounds(10, 64, 100, 20)
        ), layout.bounds());
        assertEquals(84, layout.bottomY());
        assertEquals(layout.bounds().get(2), layout.at(2));
    }

    @Test
    void noWidthsLeaveTheBottomAtTheTop() {
        // With no widths nothing is placed, and the bottom stays at the given top of 35 rather
        // than adding a row height.
        ResponsiveScreenLayout.WrappedRowLayout layout = ResponsiveScreenLayout.wrapRow(0, 100, 35, 20, 4, 2);
        assertEquals(List.of(), layout.bounds());
        assertEquals(35, layout.bottomY());
    }
}
