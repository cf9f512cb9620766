package art.arcane.pepsied.villagerordinance.offer;

import java.util.Objects;

/**
 * Where a trade sits: its row in the villager's offer list (from 0), its tier (from 1) and its
 * position within that tier (from 0), and whether it is visible or a locked preview.
 */
public record OfferMeta(
    OfferVisibility visibility,
    int absoluteRowIndex,
    int tier,
    int slotInTier
) {
    public OfferMeta {
        Objects.requireNonNull(visibility, "visibility");
    }

    /**
     * Only visibility changes; row, tier and slot stay as they were.
     */
    public OfferMeta withVisibility(OfferVisibility visibility) {
        return new OfferMeta(visibility, this.absoluteRowIndex, this.tier, this.slotInTier);
    }

    /**
     * The row as players count it, from 1.
     */
    public int userFacingTradeRow() {
        // absoluteRowIndex 0 shows as row 1, and 4 as row 5.
        return this.absoluteRowIndex + 1;
    }

    /**
     * The tier as players count it. Tiers already start at 1.
     */
    public int userFacingTier() {
        return this.tier;
    }

    /**
     * The position within the tier as players count it, from 1.
     */
    public int userFacingSlotInTier() {
        // slotInTier 2 is the third trade in its tier and shows as 3.
        return this.slotInTier + 1;
    }
}
