/*
 * Rebuilds, replaces or adjusts a live villager's trade offers on the server, then pushes the
 * result to whichever player is trading with it. Each entry point first changes the offers list.
 * It then re-applies that player's special prices through the reflected updateSpecialPrices,
 * resends the offers to the player's open merchant menu, and re-applies the menu's selection hint
 * so its slots show the new trades. Villager method handles are resolved when the class
 * initializes. The menu refresh handles are resolved lazily and cached in two volatile static
 * fields.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Objects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantContainer;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

final class VillagerLiveTradeRegenerator {
    /**
     * Resolved once at class initialization, either as a no-argument updateTrades or as one taking
     * a ServerLevel; invokeVillagerMethod supplies the level in the second case.
     */
    private static final Method UPDATE_TRADES = VillagerRuntimeCompat.resolveVillagerMethodWithOptionalServerLevel("updateTrades");
    /**
     * Invoked only when the villager has a trading player, and always with that player as the
     * argument.
     */
    private static final Method UPDATE_SPECIAL_PRICES = resolveVillagerMethod("updateSpecialPrices", Player.class);
    /**
     * Cached menu refresh handles, set only after all three resolve.
     */
    private static volatile MerchantMenuRefreshAccess merchantMenuRefreshAccess;
    /**
     * Once set, merchantMenuRefreshAccess returns null without retrying, so menu refreshing stays
     * off.
     */
    private static volatile boolean merchantMenuRefreshUnavailable;

    /**
     * Regenerates offers from scratch into a fresh list, clamping level to at least 1 and xp to at
     * least 0; on a reflective failure it puts back the original data, offers list and xp before
     * wrapping the error.
     */
    void reroll(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        VillagerData originalData = villager.getVillagerData();
        int originalLevel = Math.max(1, originalData.level());
        int originalXp = Math.max(0, villager.getVillagerXp());
        MerchantOffers originalOffers = villager.getOffers();
        MerchantOffers rebuiltOffers = new MerchantOffers();
        try {
            // Replay every level up to the current one so each tier adds its offers to the rebuilt list.
            for (int level = 1; level <= originalLevel; level++) {
                // Each pass sets the tier for the updateTrades call. For an original level 3,
                // updateTrades runs at levels 1, 2 and 3, all adding to the same rebuiltOffers.
                villager.setVillagerData(originalData.withLevel(level));
                // Set again on every pass so each updateTrades call works on rebuiltOffers.
                villager.setOffers(rebuiltOffers);
                VillagerRuntimeCompat.invokeVillagerMethod(villager, UPDATE_TRADES);
            }
            // Restores the unclamped original data, so the temporary per-tier levels do not
            // persist.
            villager.setVillagerData(originalData);
            villager.setOffers(rebuiltOffers);
            villager.setVillagerXp(originalXp);
            applyTradingPlayerPrices(villager);
            // The resend uses the clamped level, so a stored level of 0 is reported to the client
            // as 1.
            resendTradingPlayerOffers(villager, originalLevel, originalXp);
        } catch (ReflectiveOperationException exception) {
            villager.setVillagerData(originalData);
            villager.setOffers(originalOffers);
            villager.setVillagerXp(originalXp);
            throw new IllegalStateException("Failed to regenerate live villager offers", exception);
        }
    }

    /**
     * Installs a copy of the given offers with special-price differences cleared. Unlike reroll, a
     * failure while applying prices does not roll the offers back.
     */
    void overrideOffers(Villager villager, MerchantOffers offers) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(offers, "offers");
        int originalLevel = Math.max(1, villager.getVillagerData().level());
        int originalXp = Math.max(0, villager.getVillagerXp());
        MerchantOffers copiedOffers = copyOffers(offers);
        resetSpecialPrices(copiedOffers);
        villager.setOffers(copiedOffers);
        // Writes the clamped level back, so a stored level of 0 becomes 1 here.
        villager.setVillagerData(villager.getVillagerData().withLevel(originalLevel));
        villager.setVillagerXp(originalXp);
        try {
            applyTradingPlayerPrices(villager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to apply trading-player prices after overriding offers", exception);
        }
        resendTradingPlayerOffers(villager, originalLevel, originalXp);
    }

    /**
     * Replays a recorded use count onto one offer chosen by absolute index and then resyncs the
     * trading player.
     */
    void applyOfferRuntimeState(Villager villager, TradeOfferRuntimeState state) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(state, "state");
        MerchantOffers offers = villager.getOffers();
        if (state.absoluteRowIndex() < 0 || state.absoluteRowIndex() >= offers.size()) {
            throw new IllegalArgumentException("absoluteRowIndex is outside the current villager offers");
        }
        MerchantOffer offer = offers.get(state.absoluteRowIndex());
        // Uses are reset and then incremented uses() times; a negative count leaves the offer at
        // zero uses.
        offer.resetUses();
        for (int use = 0; use < state.uses(); use++) {
            offer.increaseUses();
        }
        // For example, uses 3 with maxUses 3 gives three increments followed by setToOutOfStock,
        // even if outOfStock() is false.
        if (state.outOfStock() || state.uses() >= state.maxUses()) {
            offer.setToOutOfStock();
        }
        syncTradingPlayerOffers(villager);
    }

    void syncTradingPlayerOffers(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        resendTradingPlayerOffers(villager, Math.max(1, villager.getVillagerData().level()), Math.max(0, villager.getVillagerXp()));
    }

    /**
     * Clears every offer's special-price difference before re-applying, so the trading player's
     * adjustments start from zero. With no trading player, prices stay cleared.
     */
    void refreshTradingPlayerPricesAndOffers(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        resetSpecialPrices(villager.getOffers());
        try {
            applyTradingPlayerPrices(villager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to refresh trading-player prices after changing villager offers", exception);
        }
        syncTradingPlayerOffers(villager);
    }

    /**
     * No-op without a trading player.
     */
    private void applyTradingPlayerPrices(Villager villager) throws ReflectiveOperationException {
        Player tradingPlayer = villager.getTradingPlayer();
        if (tradingPlayer == null) {
            return;
        }
        UPDATE_SPECIAL_PRICES.invoke(villager, tradingPlayer);
    }

    /**
     * Acts only when the trading player is a ServerPlayer whose open menu is a MerchantMenu. The
     * offers are sent under that menu's container id, then the menu slots are refreshed.
     */
    private void resendTradingPlayerOffers(Villager villager, int professionLevel, int villagerXp) {
        Player tradingPlayer = villager.getTradingPlayer();
        if (!(tradingPlayer instanceof ServerPlayer serverPlayer) || !(serverPlayer.containerMenu instanceof MerchantMenu merchantMenu)) {
            return;
        }
        serverPlayer.sendMerchantOffers(
                serverPlayer.containerMenu.containerId,
                villager.getOffers(),
                professionLevel,
                villagerXp,
                villager.showProgressBar(),
                villager.canRestock()
        );
        refreshMerchantMenu(serverPlayer, merchantMenu);
    }

    /**
     * Each offer is copied, so later changes to the villager's list do not reach the caller's
     * offers.
     */
    private MerchantOffers copyOffers(MerchantOffers offers) {
        MerchantOffers copiedOffers = new MerchantOffers();
        for (MerchantOffer offer : offers) {
            copiedOffers.add(offer.copy());
        }
        return copiedOffers;
    }

    private void resetSpecialPrices(MerchantOffers offers) {
        for (MerchantOffer offer : offers) {
            offer.resetSpecialPriceDiff();
        }
    }

    private static Method resolveVillagerMethod(String name, Class<?>... parameterTypes) {
        return RuntimeReflectionResolver.resolveDeclaredMethod(Villager.class, name, parameterTypes);
    }

    private static Field resolveMerchantMenuField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(MerchantMenu.class, name);
    }

    private static Field resolveMerchantContainerField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(MerchantContainer.class, name);
    }

    private static Method resolveMerchantMenuMethod(String name, Class<?>... parameterTypes) {
        return RuntimeReflectionResolver.resolveDeclaredMethod(MerchantMenu.class, name, parameterTypes);
    }

    // Re-applies the currently selected trade so the open menu's slots reflect the updated offers.
    private void refreshMerchantMenu(ServerPlayer serverPlayer, MerchantMenu merchantMenu) {
        // If the reflective handles could not be resolved, offers were still sent and only the
        // slot refresh is skipped.
        Objects.requireNonNull(serverPlayer, "serverPlayer");
        Objects.requireNonNull(merchantMenu, "merchantMenu");
        MerchantMenuRefreshAccess refreshAccess = merchantMenuRefreshAccess();
        if (refreshAccess == null) {
            return;
        }

        // Reads the hint stored in the menu's trade container and passes the same value back
        // through setSelectionHint. broadcastChanges then pushes any slot changes to the client.
        MerchantContainer tradeContainer = (MerchantContainer) readField(merchantMenu, refreshAccess.tradeContainerField());
        int selectionHint = readIntField(tradeContainer, refreshAccess.selectionHintField());

        try {
            refreshAccess.setSelectionHintMethod().invoke(merchantMenu, selectionHint);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to refresh MerchantMenu#setSelectionHint", exception);
        }
        serverPlayer.containerMenu.broadcastChanges();
    }

    /**
     * Wraps a reflective read failure with the declaring class and field name, for example
     * "MerchantContainer#selectionHint".
     */
    private Object readField(Object target, Field field) {
        try {
            return field.get(target);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read " + field.getDeclaringClass().getSimpleName() + "#" + field.getName(), exception);
        }
    }

    /**
     * Accepts any boxed Number, such as an Integer, and narrows it to int.
     */
    private int readIntField(Object target, Field field) {
        return ((Number) readField(target, field)).intValue();
    }

    // Resolved lazily once; if resolution fails, menu refreshing is skipped from then on.
    private static MerchantMenuRefreshAccess merchantMenuRefreshAccess() {
        // The volatile field is read once into a local so the null check and the return see the
        // same value.
        MerchantMenuRefreshAccess refreshAccess = merchantMenuRefreshAccess;
        if (refreshAccess != null) {
            return refreshAccess;
        }
        if (merchantMenuRefreshUnavailable) {
            return null;
        }
        try {
            refreshAccess = new MerchantMenuRefreshAccess(
                    resolveMerchantMenuField("tradeContainer"),
                    resolveMerchantContainerField("selectionHint"),
                    resolveMerchantMenuMethod("setSelectionHint", int.class)
            );
            merchantMenuRefreshAccess = refreshAccess;
            return refreshAccess;
        } catch (IllegalStateException exception) {
            merchantMenuRefreshUnavailable = true;
            return null;
        }
    }

    /**
     * Holds the three handles needed to re-apply a merchant menu's selection hint; the compact
     * constructor rejects any null handle.
     */
    private record MerchantMenuRefreshAccess(
            Field tradeContainerField,
            Field selectionHintField,
            Method setSelectionHintMethod
    ) {
        private MerchantMenuRefreshAccess {
            Objects.requireNonNull(tradeContainerField, "tradeContainerField");
            Objects.requireNonNull(selectionHintField, "selectionHintField");
            Objects.requireNonNull(setSelectionHintMethod, "setSelectionHintMethod");
        }
    }
}
