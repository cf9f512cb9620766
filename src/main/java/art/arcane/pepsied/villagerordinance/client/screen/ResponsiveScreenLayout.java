/*
 * Layout helpers that size screen margins and gaps from the screen width and wrap a sequence of
 * button widths into centred rows.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import java.util.ArrayList;
import java.util.List;

final class ResponsiveScreenLayout {
    private ResponsiveScreenLayout() {
    }

    static int margin(int screenWidth) {
        // Width / 14, kept within 12 to 40: a width of 420 gives 30 and 854 gives 40.
        return Math.max(12, Math.min(40, screenWidth / 14));
    }

    static int gap(int screenWidth) {
        return screenWidth < 560 ? 6 : 8;
    }

    /**
     * Packs widths in order into rows that fit within right - left. Each width is clamped to that
     * span, so a single item always fits. Each row is centred, and bounds come back in input
     * order. With left 0, right 200, gap 8 and widths 90, 90, 90, the first row is 188 wide and
     * starts at x 6. The third width wraps to a new row starting at x 55.
     */
    static WrappedRowLayout wrapRow(int left, int right, int topY, int rowHeight, int horizontalGap, int verticalGap, int... widths) {
        int availableWidth = Math.max(1, right - left);
        List<Row> rows = new ArrayList<>();
        List<Integer> currentRow = new ArrayList<>();
        int currentWidth = 0;

        for (int width : widths) {
            int clampedWidth = Math.max(1, Math.min(width, availableWidth));
            int nextWidth = currentRow.isEmpty() ? clampedWidth : currentWidth + horizontalGap + clampedWidth;
            if (!currentRow.isEmpty() && nextWidth > availableWidth) {
                rows.add(new Row(List.copyOf(currentRow), currentWidth));
                currentRow.clear();
                currentWidth = 0;
                nextWidth = clampedWidth;
            }
            currentRow.add(clampedWidth);
            currentWidth = nextWidth;
        }

        if (!currentRow.isEmpty()) {
            rows.add(new Row(List.copyOf(currentRow), currentWidth));
        }

        List<ButtonBounds> bounds = new ArrayList<>(widths.length);
        int y = topY;
        for (Row row : rows) {
            int x = left + Math.max(0, (availableWidth - row.totalWidth()) / 2);
            for (int width : row.widths()) {
                bounds.add(new ButtonBounds(x, y, width, rowHeight));
                x += width + horizontalGap;
            }
            y += rowHeight + verticalGap;
        }

        // bottomY is the last row's bottom edge, or topY when no widths are given.
        int bottomY = rows.isEmpty() ? topY : y - verticalGap;
        return new WrappedRowLayout(List.copyOf(bounds), bottomY);
    }

    record ButtonBounds(int x, int y, int width, int height) {
    }

    record WrappedRowLayout(List<ButtonBounds> bounds, int bottomY) {
        ButtonBounds at(int index) {
            return this.bounds.get(index);
        }
    }

    private record Row(List<Integer> widths, int totalWidth) {
    }
}
