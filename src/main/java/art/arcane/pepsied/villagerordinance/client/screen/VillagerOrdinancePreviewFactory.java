/*
 * Builds a fixed sample VillagerOrdinanceScreenData so the screens can be shown without a live
 * villager. It creates a librarian target with four offers: a visible Mending book, visible glass,
 * and locked Efficiency and Unbreaking books. The locked offers go into a fresh locked-trade
 * cache, and the trade view is then built from the visible offers plus that cache by the same
 * service used elsewhere. A running cycle state that stopped on a locked match and a POI debug
 * state with three actions complete the data.
 */
package art.arcane.pepsied.villagerordinance.client.screen;

import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.EnchantmentSnapshot;
import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferMeta;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.OfferVisibility;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.List;
import java.util.UUID;

public final class VillagerOrdinancePreviewFactory {
    private VillagerOrdinancePreviewFactory() {
    }

    public static VillagerOrdinanceScreenData create() {
        // Fixed UUID, entity id 42 and overworld position, so every preview shows the same
        // villager.
        VillagerTarget villager = new VillagerTarget(
            UUID.fromString("11111111-2222-3333-4444-555555555555"),
            42,
            new VillagerTarget.WorldPosition("minecraft:overworld", 128, 64, -32)
        );

        // The four ints after visibility are absolute row index, tier, slot in tier and, further
        // down, base price. Mending sits at row 0, tier 1, slot 0.
        OfferSnapshot visibleMending = offer(
            OfferVisibility.VISIBLE,
            0,
            1,
            0,
            "minecraft:enchanted_book",
            1,
            "minecraft:emerald",
            18,
            "minecraft:book",
            1,
            List.of(new EnchantmentSnapshot("minecraft:mending", 1)),
            18
        );
        // The second buy is air with count 0, which the offer helper marks as empty.
        OfferSnapshot visibleGlass = offer(
            OfferVisibility.VISIBLE,
            1,
            1,
            1,
            "minecraft:glass",
            4,
            "minecraft:emerald",
            1,
            "minecraft:air",
            0,
            List.of(),
            1
        );
        OfferSnapshot lockedEfficiency = offer(
            OfferVisibility.LOCKED,
            3,
            2,
            0,
            "minecraft:enchanted_book",
            1,
            "minecraft:emerald",
            26,
            "minecraft:book",
            1,
            List.of(new EnchantmentSnapshot("minecraft:efficiency", 5)),
            26
        );
        OfferSnapshot lockedUnbreaking = offer(
            OfferVisibility.LOCKED,
            4,
            3,
            0,
            "minecraft:enchanted_book",
            1,
            "minecraft:emerald",
            30,
            "minecraft:book",
            1,
            List.of(new EnchantmentSnapshot("minecraft:unbreaking", 3)),
            30
        );

        // The cache is rebuilt from all four offers so that the two locked ones are known to it.
        LockedTradeCacheService lockedTradeCacheService = new LockedTradeCacheService();
        lockedTradeCacheService.rebuildCache(
            villager.villagerUuid(),
            "minecraft:librarian",
            1,
            List.of(visibleMending, visibleGlass, lockedEfficiency, lockedUnbreaking)
        );

        // Only the visible offers are passed in directly. The locked rows can reach the trade view
        // only through the cache argument.
        TradeViewState tradeViewState = new TradeViewSyncService().buildTradeViewState(
            villager,
            List.of(visibleMending, visibleGlass),
            true,
            false,
            lockedTradeCacheService
        );

        // All values are fixed. The match snapshot (row 4, tier 3, slot 0) points at the locked
        // Unbreaking offer, which agrees with the tier 3 in the stop message.
        CycleViewState cycleViewState = new CycleViewState(
            villager,
            true,
            42,
            860L,
            20,
            false,
            0,
            512,
            6000L,
            CycleViewState.CycleStatus.RUNNING,
            false,
            new CycleViewState.CycleStopState(
                CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER,
                "Matching locked offer preview found in tier 3.",
                new CycleViewState.MatchSnapshot(true, 4, 3, 0)
            ),
            new CycleViewState.NearestMatchProgress(true, true, true, 18.0D, 26.0D, 2, 3, 1, 2)
        );

        // The diagnostic strings are fixed sample text, with three POI actions listed as offered.
        PoiDebugState poiDebugState = new PoiDebugState(
            villager,
            true,
            false,
            "Lectern currently contested by another villager.",
            "Bed linked at 124, 64, -28.",
            "Restock window closed for the current work cycle.",
            "Profession is Librarian but workstation ownership is unstable.",
            List.of(
                PoiDebugState.PoiAction.FORCE_UNLINK_WORKSTATION,
                PoiDebugState.PoiAction.FORCE_RESCAN,
                PoiDebugState.PoiAction.REEVALUATE_POI
            )
        );

        return new VillagerOrdinanceScreenData(tradeViewState, cycleViewState, poiDebugState);
    }

    /**
     * Packs the flat arguments into an OfferSnapshot. The sell and first-buy stacks are never
     * marked empty, and the second buy is marked empty exactly when its count is 0.
     */
    private static OfferSnapshot offer(
        OfferVisibility visibility,
        int absoluteRowIndex,
        int tier,
        int slotInTier,
        String sellItemId,
        int sellCount,
        String firstBuyItemId,
        int firstBuyCount,
        String secondBuyItemId,
        int secondBuyCount,
        List<EnchantmentSnapshot> enchantments,
        int basePrice
    ) {
        // The last two constructor arguments are always false and 0 for every preview offer.
        return new OfferSnapshot(
            new OfferMeta(visibility, absoluteRowIndex, tier, slotInTier),
            new ItemStackSnapshot(sellItemId, sellCount, false),
            new ItemStackSnapshot(firstBuyItemId, firstBuyCount, false),
            new ItemStackSnapshot(secondBuyItemId, secondBuyCount, secondBuyCount == 0),
            enchantments,
            basePrice,
            false,
            0
        );
    }
}
