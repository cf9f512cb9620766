package art.arcane.pepsied.villagerordinance.config;

// What a sneaking use on a villager does.
public enum ShiftClickVillagerActionMode {
    IGNORE,
    /**
     * This is the default. Per its tooltip, pickup falls back to the info panel when the hand is
     * not empty or pickup is off.
     */
    PICK_UP_VILLAGER,
    OPEN_INFO_PANEL
}
