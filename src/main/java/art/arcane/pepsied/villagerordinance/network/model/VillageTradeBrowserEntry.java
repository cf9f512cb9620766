package art.arcane.pepsied.villagerordinance.network.model;

import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * One villager card in the village trade browser. The long-range flags are already combined with
 * remoteTradingDisabled by the server.
 */
public record VillageTradeBrowserEntry(
    VillagerTarget villager,
    String displayName,
    String professionId,
    int villagerLevel,
    int distanceBlocks,
    boolean busy,
    boolean remoteTradingDisabled,
    boolean pathfindToPlayerEnabled,
    boolean stuckLongRangeTradeAllowed,
    boolean stuckLongRangeTradeProbeEnabled,
    boolean enRouteToViewer,
    List<OfferSnapshot> visibleOffers
) {
    public VillageTradeBrowserEntry {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(professionId, "professionId");
        visibleOffers = List.copyOf(Objects.requireNonNull(visibleOffers, "visibleOffers"));
    }

    /**
     * True when clicking the card may ask the server to open a trade: the villager is free, not
     * already walking over, has trades, and can be reached remotely, by a long-range fallback, or
     * by calling it over. Otherwise the card is view only.
     */
    public boolean canRequestTradeAction() {
        // These always block, whatever the reach flags say. A card with no visible offers is never
        // clickable.
        if (this.busy || this.enRouteToViewer || this.visibleOffers.isEmpty()) {
            return false;
        }
        // Any one route is enough. For example, remote trading disabled but pathfinding on still
        // allows a request.
        return !this.remoteTradingDisabled
            || this.pathfindToPlayerEnabled
            || this.stuckLongRangeTradeAllowed
            || this.stuckLongRangeTradeProbeEnabled;
    }
}
