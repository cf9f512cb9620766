package art.arcane.pepsied.villagerordinance.config;

// Declaration order is the order of the village trade browser's sort dropdown.
public enum VillageTradeBrowserSortMode {
    DISTANCE,
    NAME,
    UUID,
    LEVEL
}
