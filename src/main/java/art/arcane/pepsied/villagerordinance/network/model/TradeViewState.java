package art.arcane.pepsied.villagerordinance.network.model;

import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * The trades shown for one villager: the offers it has now and, where allowed, locked previews of
 * later tiers, with the flags for the actions the viewer may take.
 */
public record TradeViewState(
    VillagerTarget villager,
    List<OfferSnapshot> offers,
    int unlockedOfferCount,
    boolean lockedTradeVisibilityAllowed,
    boolean managementActionEnabled,
    boolean pickupActionEnabled
) {
    public TradeViewState {
        Objects.requireNonNull(villager, "villager");
        // Unmodifiable copy, so filtering and sanitizing always work on the list as it was passed
        // in.
        offers = List.copyOf(Objects.requireNonNull(offers, "offers"));
    }

    /**
     * A view without the pickup action.
     */
    public TradeViewState(
        VillagerTarget villager,
        List<OfferSnapshot> offers,
        int unlockedOfferCount,
        boolean lockedTradeVisibilityAllowed,
        boolean managementActionEnabled
    ) {
        this(villager, offers, unlockedOfferCount, lockedTradeVisibilityAllowed, managementActionEnabled, false);
    }

    public List<OfferSnapshot> visibleOffers() {
        // Filters in list order, so visible rows keep their relative positions.
        return this.offers.stream().filter(offer -> !offer.isLocked()).toList();
    }

    public List<OfferSnapshot> lockedOffers() {
        return this.offers.stream().filter(OfferSnapshot::isLocked).toList();
    }

    /**
     * Drops the locked previews when this view may not show them, so they never reach a client
     * that is not allowed to see them.
     */
    public TradeViewState sanitizeLockedOfferVisibility() {
        if (this.lockedTradeVisibilityAllowed) {
            return this;
        }
        // unlockedOfferCount is kept as given, and the flag is stored as false, so sanitizing the
        // result again returns it unchanged.
        return new TradeViewState(
            this.villager,
            this.visibleOffers(),
            this.unlockedOfferCount,
            false,
            this.managementActionEnabled,
            this.pickupActionEnabled
        );
    }
}
