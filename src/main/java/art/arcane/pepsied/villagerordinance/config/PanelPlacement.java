package art.arcane.pepsied.villagerordinance.config;

// Where the ordinance panel sits beside the merchant screen.
public enum PanelPlacement {
    LEFT,
    RIGHT,
    COMPACT_OVERLAY
}
