/*
 * Holds the settings of the game client as nested immutable records. defaults() gives the starting
 * values, sanitized() returns a copy with each numeric setting bounded into its range, and the
 * with-methods return copies with one part swapped. Panel placement and the local UI flags pass
 * through sanitizing unchanged; the other three parts each sanitize themselves, and the trade menu
 * also sanitizes its layout.
 */
package art.arcane.pepsied.villagerordinance.config;

import static art.arcane.pepsied.villagerordinance.config.GameplayConfigModel.clamp;

import java.util.Objects;

// Settings of this game client only, kept in the client config file.
public record ClientConfigModel(
        PanelPlacement panelPlacement,
        LocalUiBehavior localUiBehavior,
        LocateCommandConfig locateCommand,
        VillageTradeMenuConfig villageTradeMenu,
        PickedVillagerRenderConfig pickedVillagerRender
) {
    /**
     * Every part is required, so sanitized() and the with-methods can call into the sub-records
     * without null checks.
     */
    public ClientConfigModel {
        Objects.requireNonNull(panelPlacement, "panelPlacement");
        Objects.requireNonNull(localUiBehavior, "localUiBehavior");
        Objects.requireNonNull(locateCommand, "locateCommand");
        Objects.requireNonNull(villageTradeMenu, "villageTradeMenu");
        Objects.requireNonNull(pickedVillagerRender, "pickedVillagerRender");
    }

    public static ClientConfigModel defaults() {
        // Panel on the right, POI debug panel hidden, action tooltips left on, XP needed shown;
        // locate reaches 160 blocks with a 30 second glow; the browser searches 64 blocks sorted
        // by distance; no extra handheld rotation. Each number already lies inside the range
        // sanitized() enforces.
        return new ClientConfigModel(
                PanelPlacement.RIGHT,
                new LocalUiBehavior(false, false, true),
                new LocateCommandConfig(160, 30),
                new VillageTradeMenuConfig(64, VillageTradeBrowserSortMode.DISTANCE, VillageTradeMenuLayoutConfig.defaults()),
                new PickedVillagerRenderConfig(0)
        );
    }

    /**
     * Builds a new instance even when nothing changes; booleans and enums need no bounding and are
     * kept as they are.
     */
    public ClientConfigModel sanitized() {
        return new ClientConfigModel(
                panelPlacement,
                localUiBehavior,
                locateCommand.sanitized(),
                villageTradeMenu.sanitized(),
                pickedVillagerRender.sanitized()
        );
    }

    /**
     * The menu is stored as given, so a radius outside 8 to 256 stays until sanitized() runs.
     */
    public ClientConfigModel withVillageTradeMenu(VillageTradeMenuConfig menu) {
        return new ClientConfigModel(panelPlacement, localUiBehavior, locateCommand, menu, pickedVillagerRender);
    }

    public record LocalUiBehavior(
            boolean showPoiDebugPanelByDefault,
            boolean disablePoiActionTooltips,
            boolean showXpNeededForNextLevel
    ) {
    }

    // The server caps the distance at its view distance.
    public record LocateCommandConfig(int locateDistanceBlocks, int glowDurationSeconds) {
        /**
         * Bounds the distance to 1 to 512 blocks and the glow to 1 to 3600 seconds; for example
         * 1000 becomes 512 and a glow of 0 becomes 1.
         */
        public LocateCommandConfig sanitized() {
            return new LocateCommandConfig(clamp(locateDistanceBlocks, 1, 512), clamp(glowDurationSeconds, 1, 3600));
        }
    }

    public record VillageTradeMenuConfig(
            int browseRadiusBlocks,
            VillageTradeBrowserSortMode sortMode,
            VillageTradeMenuLayoutConfig layout
    ) {
        /**
         * Only the object parts are checked; the radius may hold any int until sanitized.
         */
        public VillageTradeMenuConfig {
            Objects.requireNonNull(sortMode, "sortMode");
            Objects.requireNonNull(layout, "layout");
        }

        // The browser's radius runs from 8 to 256 blocks; the server may cap it lower.
        public VillageTradeMenuConfig sanitized() {
            // Sanitizes the layout as well, so one call covers the whole menu; a radius of 4
            // becomes 8 and one of 300 becomes 256.
            return new VillageTradeMenuConfig(clamp(browseRadiusBlocks, 8, 256), sortMode, layout.sanitized());
        }

        /**
         * Copies without bounding the new radius.
         */
        public VillageTradeMenuConfig withBrowseRadiusBlocks(int radius) {
            return new VillageTradeMenuConfig(radius, sortMode, layout);
        }

        /**
         * Copies with the new mode; a null mode fails in the compact constructor.
         */
        public VillageTradeMenuConfig withSortMode(VillageTradeBrowserSortMode mode) {
            return new VillageTradeMenuConfig(browseRadiusBlocks, mode, layout);
        }
    }

    /**
     * Pixel layout of the village trade browser: offsets are from the panel's top left, and the
     * list is a grid of villager cards, each showing a few offer rows of item slots.
     */
    public record VillageTradeMenuLayoutConfig(
            int titleYOffset,
            int buttonRowYOffset,
            int doneButtonWidth,
            int refreshButtonWidth,
            int settingsButtonWidth,
            int topButtonGap,
            int searchControlsXPadding,
            int searchControlsYOffset,
            int searchControlsGap,
            int searchMinWidth,
            int sortControlMinWidth,
            int sortControlMaxWidth,
            int radiusControlMinWidth,
            int radiusControlMaxWidth,
            int contentTopOffset,
            int contentBottomMargin,
            int listXOffset,
            int listRightPadding,
            int listBottomPadding,
            int listInnerPadding,
            int gridColumns,
            int targetCardWidth,
            int minimumCardWidth,
            int visibleRowsTarget,
            int rowHeight,
            int rowGap,
            int cardInnerPadding,
            int itemRowLeftPadding,
            int offerAreaYOffset,
            int offerRowStep,
            int offerRowsVisible,
            int itemSlotSize,
            int itemSlotStride,
            int arrowGap,
            int arrowWidth,
            int scrollbarWidth,
            int scrollbarRightPadding
    ) {
        // An item slot is a 16 pixel item with a 1 pixel inset on each side.
        public static VillageTradeMenuLayoutConfig defaults() {
            // Values are positional in component order, so a change to the components must be
            // mirrored here and in sanitized(). For example gridColumns is 2 with a 200 pixel
            // target and 140 pixel minimum card width, rows are 78 pixels high with a 4 pixel gap,
            // two offer rows are visible 20 pixels apart, and slots 18 pixels wide sit 20 apart,
            // leaving 2 pixels between them.
            return new VillageTradeMenuLayoutConfig(
                    8, 34, 60, 60, 60, 6,
                    10, 60, 6, 80, 70, 110, 80, 130,
                    84, 10, 10, 10, 0, 4,
                    2, 200, 140, 3, 78, 4, 6, 6,
                    30, 20, 2, 18, 20, 4, 12, 4, 4
            );
        }

        // Nothing is negative; the grid has a column, a row and an offer row, each row a pixel.
        public VillageTradeMenuLayoutConfig sanitized() {
            // Each value is bounded on its own, so a negative value such as -5 becomes 0, and
            // gridColumns, visibleRowsTarget, rowHeight and offerRowsVisible become at least 1; no
            // pair such as a minimum and maximum width is compared.
            return new VillageTradeMenuLayoutConfig(
                    Math.max(0, titleYOffset),
                    Math.max(0, buttonRowYOffset),
                    Math.max(0, doneButtonWidth),
                    Math.max(0, refreshButtonWidth),
                    Math.max(0, settingsButtonWidth),
                    Math.max(0, topButtonGap),
                    Math.max(0, searchControlsXPadding),
                    Math.max(0, searchControlsYOffset),
                    Math.max(0, searchControlsGap),
                    Math.max(0, searchMinWidth),
                    Math.max(0, sortControlMinWidth),
                    Math.max(0, sortControlMaxWidth),
                    Math.max(0, radiusControlMinWidth),
                    Math.max(0, radiusControlMaxWidth),
                    Math.max(0, contentTopOffset),
                    Math.max(0, contentBottomMargin),
                    Math.max(0, listXOffset),
                    Math.max(0, listRightPadding),
                    Math.max(0, listBottomPadding),
                    Math.max(0, listInnerPadding),
                    Math.max(1, gridColumns),
                    Math.max(0, targetCardWidth),
                    Math.max(0, minimumCardWidth),
                    Math.max(1, visibleRowsTarget),
                    Math.max(1, rowHeight),
                    Math.max(0, rowGap),
                    Math.max(0, cardInnerPadding),
                    Math.max(0, itemRowLeftPadding),
                    Math.max(0, offerAreaYOffset),
                    Math.max(0, offerRowStep),
                    Math.max(1, offerRowsVisible),
                    Math.max(0, itemSlotSize),
                    Math.max(0, itemSlotStride),
                    Math.max(0, arrowGap),
                    Math.max(0, arrowWidth),
                    Math.max(0, scrollbarWidth),
                    Math.max(0, scrollbarRightPadding)
            );
        }
    }

    // Added to the 270 degree yaw the picked-up villager is drawn at in hand.
    public record PickedVillagerRenderConfig(int handheldRotationYOffsetDegrees) {
        public PickedVillagerRenderConfig sanitized() {
            // Bounds the offset to -180 to 180 degrees, so 200 becomes 180 and -270 becomes -180.
            return new PickedVillagerRenderConfig(clamp(handheldRotationYOffsetDegrees, -180, 180));
        }
    }
}
