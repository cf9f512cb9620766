/*
 * Tracks loaded server villagers and, on each server tick, compares every villager's live trades
 * with a snapshot taken on the previous pass to apply this mod's trade rules. Load and unload
 * handlers add and remove per-UUID entries across four concurrent maps. The trade-executed hook
 * normalizes the traded offer at once and flags the villager as pending. tick then runs each
 * tracked villager through trade detection, periodic reroll, instant level-ups, forced restock and
 * demand reset in that order, stores a fresh snapshot, and returns the villagers whose offers
 * changed. Private Villager and MerchantOffer members are reached through reflection handles
 * resolved when the class loads, and a failed access becomes an IllegalStateException.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.config.RestockDemandResetMode;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradeResult;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesPolicy;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesService;
import art.arcane.pepsied.villagerordinance.trade.infinite.SuccessfulTradeRequest;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockPolicy;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockRequest;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockResult;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockService;
import art.arcane.pepsied.villagerordinance.trade.restock.VillagerTradeRuntimeState;
import art.arcane.pepsied.villagerordinance.trade.runtime.TradeOfferRuntimeState;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

final class VillagerTradeHookRuntime {
    /**
     * Used by periodicRerollBlockedByRecentTradingPresence. With 60, a player last seen at tick
     * 1000 blocks rerolls through tick 1059 and stops blocking them at tick 1060.
     */
    static final long PERIODIC_REROLL_TRADING_GRACE_TICKS = 60L;

    /**
     * Fallback player UUID for trade and restock requests when neither a current nor a last
     * trading player can be read.
     */
    private static final UUID UNKNOWN_PLAYER_UUID = new UUID(0L, 0L);
    /**
     * Handles to private Villager state, resolved once when the class loads. The two restock
     * fields feed tradeState snapshots, lastTradedPlayer feeds actingPlayerUuid, and the two
     * level-up fields are cleared after an instant level-up.
     */
    private static final Field LAST_RESTOCK_GAME_TIME = resolveVillagerField("lastRestockGameTime");
    private static final Field NUMBER_OF_RESTOCKS_TODAY = resolveVillagerField("numberOfRestocksToday");
    private static final Field LAST_TRADED_PLAYER = resolveVillagerField("lastTradedPlayer");
    private static final Field UPDATE_MERCHANT_TIMER = resolveVillagerField("updateMerchantTimer");
    private static final Field INCREASE_PROFESSION_LEVEL_ON_UPDATE = resolveVillagerField("increaseProfessionLevelOnUpdate");
    /**
     * Demand on each MerchantOffer is written directly through this handle when a restock demand
     * reset changes it.
     */
    private static final Field OFFER_DEMAND = resolveMerchantOfferField("demand");
    /**
     * shouldRestock and increaseMerchantCareer are resolved through VillagerRuntimeCompat, and the
     * three methods below are looked up with no parameter types. Every call except restock is also
     * invoked through VillagerRuntimeCompat.
     */
    private static final Method SHOULD_RESTOCK = VillagerRuntimeCompat.resolveVillagerMethodWithOptionalServerLevel("shouldRestock");
    private static final Method ALLOWED_TO_RESTOCK = resolveVillagerMethod("allowedToRestock");
    private static final Method RESTOCK = resolveVillagerMethod("restock");
    private static final Method SHOULD_INCREASE_LEVEL = resolveVillagerMethod("shouldIncreaseLevel");
    private static final Method INCREASE_MERCHANT_CAREER =
            VillagerRuntimeCompat.resolveVillagerMethodWithOptionalServerLevel("increaseMerchantCareer");

    private final InfiniteTradesService infiniteTradesService;
    private final ForcedRestockService forcedRestockService;
    private final VillagerLiveTradeRegenerator liveTradeRegenerator;
    private final VillagerLiveStateAdapter liveStateAdapter;
    /**
     * Snapshot of each villager from the previous pass, keyed by UUID. tick diffs the live offers
     * against it to detect trades and restocks, and a villager missing from this map is never
     * processed.
     */
    private final Map<UUID, TrackedTradeState> trackedVillagers = new ConcurrentHashMap<>();
    /**
     * Tick from which the periodic-reroll interval is measured. It is reset on load, after each
     * reroll, and whenever trading presence starts or stops.
     */
    private final Map<UUID, Long> lastPeriodicRerollGameTicks = new ConcurrentHashMap<>();
    /**
     * Last tick a trading player was seen, used for the post-trading grace period. An absent entry
     * means no player has been seen, which does not block rerolls.
     */
    private final Map<UUID, Long> lastTradingPresenceGameTicks = new ConcurrentHashMap<>();
    /**
     * UUIDs whose trade was already normalized by handleVillagerTradeExecuted. tick consumes each
     * flag once, so level-up processing still learns a trade happened even though the refreshed
     * snapshot hides the uses increase.
     */
    private final Set<UUID> pendingProcessedTrades = ConcurrentHashMap.newKeySet();

    VillagerTradeHookRuntime(
            InfiniteTradesService infiniteTradesService,
            ForcedRestockService forcedRestockService,
            VillagerLiveTradeRegenerator liveTradeRegenerator,
            VillagerLiveStateAdapter liveStateAdapter
    ) {
        // All four collaborators are required, and construction fails fast with the parameter name
        // if one is null.
        this.infiniteTradesService = Objects.requireNonNull(infiniteTradesService, "infiniteTradesService");
        this.forcedRestockService = Objects.requireNonNull(forcedRestockService, "forcedRestockService");
        this.liveTradeRegenerator = Objects.requireNonNull(liveTradeRegenerator, "liveTradeRegenerator");
        this.liveStateAdapter = Objects.requireNonNull(liveStateAdapter, "liveStateAdapter");
    }

    /**
     * Starts tracking a villager with a fresh snapshot and sets its reroll baseline to the current
     * tick, so its first periodic reroll waits a full interval. Game time is clamped to zero or
     * more because the tick helpers below reject negative values.
     */
    void handleVillagerLoad(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        trackedVillagers.put(villager.getUUID(), snapshotState(villager));
        long gameTick = Math.max(0L, villager.level().getGameTime());
        lastPeriodicRerollGameTicks.put(villager.getUUID(), gameTick);
        // A villager that is already mid-trade on load counts as recent trading presence, so
        // periodic rerolls stay blocked until the grace period runs out.
        if (villager.getTradingPlayer() != null) {
            lastTradingPresenceGameTicks.put(villager.getUUID(), gameTick);
        }
    }

    /**
     * Drops every per-villager entry, including any unconsumed pending-trade flag, so a villager
     * loaded again starts from a fresh snapshot and baseline.
     */
    void handleVillagerUnload(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        trackedVillagers.remove(villager.getUUID());
        lastPeriodicRerollGameTicks.remove(villager.getUUID());
        lastTradingPresenceGameTicks.remove(villager.getUUID());
        pendingProcessedTrades.remove(villager.getUUID());
    }

    /**
     * Hook for a completed trade: applies the infinite-trade rules to the traded row at once
     * instead of waiting for the next tick.
     */
    void handleVillagerTradeExecuted(Villager villager, MerchantOffer offer) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(offer, "offer");

        // The policy is rebuilt from the current gameplay config on each call, and nothing is done
        // while infinite trades are disabled.
        InfiniteTradesPolicy policy = InfiniteTradesPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
        if (!policy.enabled()) {
            return;
        }

        // The offer is found by reference in the live list. If it was replaced or removed after
        // the trade fired, the method logs this and applies nothing.
        TradeOfferRuntimeState currentState = offerState(villager, offer).orElse(null);
        if (currentState == null) {
            VillagerOrdinance.LOGGER.debug(
                    "Skipped infinite trade normalization for villager {} because the traded offer was no longer present",
                    villager.getUUID()
            );
            return;
        }

        InfiniteTradeResult result = infiniteTradesService.applySuccessfulTrade(
                new SuccessfulTradeRequest(
                        villagerTarget(villager),
                        actingPlayerUuid(villager),
                        professionId(villager),
                        currentState,
                        Math.max(0L, villager.level().getGameTime())
                ),
                policy
        );
        if (result.offerStateChanged()) {
            liveTradeRegenerator.applyOfferRuntimeState(villager, result.offerState());
            VillagerOrdinance.LOGGER.debug(
                    "Normalized villager {} row {} immediately after a successful trade",
                    villager.getUUID(),
                    result.offerState().absoluteRowIndex()
            );
        }
        // Re-snapshotting after the trade means the next tick sees no uses increase for this row,
        // so the trade is not applied twice. The pending flag carries the fact that a trade
        // happened instead.
        trackedVillagers.put(villager.getUUID(), snapshotState(villager));
        pendingProcessedTrades.add(villager.getUUID());
        // Recording presence here makes the reroll grace period count from the moment of the
        // trade.
        if (villager.getTradingPlayer() != null) {
            lastTradingPresenceGameTicks.put(villager.getUUID(), Math.max(0L, villager.level().getGameTime()));
        }
    }

    /**
     * Before a trading session opens and while infinite trades are enabled, restores every offer
     * whose stock is exhausted. If no offer is exhausted, nothing changes and no snapshot is
     * taken.
     */
    void normalizeOffersForTradingSession(Villager villager) {
        Objects.requireNonNull(villager, "villager");

        InfiniteTradesPolicy policy = InfiniteTradesPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
        if (!policy.enabled()) {
            return;
        }

        boolean changed = false;
        for (TradeOfferRuntimeState offerState : offerStates(villager)) {
            if (!offerState.stockExhausted()) {
                continue;
            }
            liveTradeRegenerator.applyOfferRuntimeState(villager, offerState.restoreUsable());
            changed = true;
        }
        // Re-snapshotting keeps the next tick's comparison based on the restored offers rather
        // than the exhausted ones.
        if (changed) {
            trackedVillagers.put(villager.getUUID(), snapshotState(villager));
            VillagerOrdinance.LOGGER.debug(
                    "Normalized exhausted villager offers before opening a trading session for {}",
                    villager.getUUID()
            );
        }
    }

    /**
     * Runs one pass over all tracked villagers. Returns, in map iteration order and without
     * duplicates, the villagers whose offers or offer layout changed. A negative tick is rejected
     * before any work is done.
     */
    List<Villager> tick(long gameTick) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }

        // Config and both policies are read once per pass, so every villager in the same pass is
        // judged by the same settings.
        GameplayConfigModel gameplayConfig = VillagerOrdinanceConfigState.gameplay();
        InfiniteTradesPolicy infiniteTradesPolicy = InfiniteTradesPolicy.fromGameplay(gameplayConfig);
        ForcedRestockPolicy forcedRestockPolicy = ForcedRestockPolicy.fromGameplay(gameplayConfig);
        LinkedHashMap<UUID, Villager> changedVillagers = new LinkedHashMap<>();

        for (Map.Entry<UUID, TrackedTradeState> entry : trackedVillagers.entrySet()) {
            TrackedTradeState trackedState = entry.getValue();
            Villager villager = trackedState.villager();
            // Villagers that left a server level, died or were removed are dropped from tracking
            // instead of being processed.
            if (villager.level() instanceof ServerLevel && villager.isAlive() && !villager.isRemoved()) {
                boolean tradingPlayerPresent = villager.getTradingPlayer() != null;
                if (tradingPlayerPresent) {
                    maintainActiveTradingSession(villager);
                }
                // A missing baseline defaults to the current tick, which means zero elapsed time.
                long previousPeriodicRerollBaseline = lastPeriodicRerollGameTicks.getOrDefault(entry.getKey(), gameTick);
                // Compares the presence stored in the last snapshot with the presence now. For
                // example, with a baseline of 100 and a player appearing at tick 500, the baseline
                // becomes 500.
                long nextPeriodicRerollBaseline = periodicRerollBaselineForTradingState(
                        trackedState.tradingPlayerPresent(),
                        tradingPlayerPresent,
                        previousPeriodicRerollBaseline,
                        gameTick
                );
                if (nextPeriodicRerollBaseline != previousPeriodicRerollBaseline) {
                    lastPeriodicRerollGameTicks.put(entry.getKey(), nextPeriodicRerollBaseline);
                }
                if (tradingPlayerPresent) {
                    lastTradingPresenceGameTicks.put(entry.getKey(), gameTick);
                }
                String professionId = professionId(villager);
                // A profession change makes both services drop their earlier per-villager trade
                // and restock bookkeeping for this UUID.
                if (!professionId.equals(trackedState.professionId())) {
                    infiniteTradesService.resetVillager(villager.getUUID());
                    forcedRestockService.reset(villager.getUUID());
                }

                // Removing the pending flag both reads and clears it, so a trade already handled
                // by the hook counts as a trade for exactly one pass.
                SuccessfulTradeProcessing successfulTradeProcessing = processSuccessfulTrades(
                        villager,
                        professionId,
                        trackedState,
                        infiniteTradesPolicy,
                        pendingProcessedTrades.remove(entry.getKey()),
                        gameTick
                );
                boolean offersChanged = successfulTradeProcessing.offersChanged();
                // The steps run in a fixed order: reroll, level-ups, forced restock, then demand
                // reset. Because of this order, the demand reset compares against the pass-start
                // snapshot and can see a restock forced earlier in the same pass. Each step
                // reports whether it changed offers.
                if (processPeriodicReroll(villager, trackedState, gameTick)) {
                    offersChanged = true;
                }
                // Level-ups run only when a trade happened this pass, whether it was detected here
                // or flagged by the trade hook.
                if (processSeamlessInstantLevelUps(
                        villager,
                        gameplayConfig.trades(),
                        successfulTradeProcessing.tradeOccurred()
                )) {
                    offersChanged = true;
                }
                if (processForcedRestock(villager, professionId, forcedRestockPolicy, gameTick)) {
                    offersChanged = true;
                }
                if (processDemandResetAfterRestock(villager, trackedState, gameplayConfig.trades())) {
                    offersChanged = true;
                }

                // The snapshot is taken after all steps. If the level rose and the adapter reports
                // that it updated the stored preview, a second snapshot captures that change, so
                // the stored state matches the live villager.
                TrackedTradeState updatedState = snapshotState(villager);
                if (updatedState.villagerLevel() > trackedState.villagerLevel()
                        && liveStateAdapter.synchronizeStoredPreviewAfterLevelUp(
                        villager,
                        trackedState.villagerLevel()
                )) {
                    offersChanged = true;
                    updatedState = snapshotState(villager);
                }
                trackedVillagers.put(entry.getKey(), updatedState);
                // Also reports villagers whose level or offer count changed even though no step
                // claimed a change, such as a level-up or added row from outside these steps.
                if (offersChanged || liveOfferLayoutChanged(trackedState, updatedState)) {
                    changedVillagers.put(entry.getKey(), villager);
                }
            } else {
                // ConcurrentHashMap allows removal while iterating its entry set, and the
                // villager's pending flag is dropped along with its snapshot.
                trackedVillagers.remove(entry.getKey());
                pendingProcessedTrades.remove(entry.getKey());
            }
        }

        // Returns an unmodifiable list, which is empty when nothing changed.
        return List.copyOf(changedVillagers.values());
    }

    /**
     * Forgets every tracked villager. After this, tick processes no villager until villagers are
     * loaded again.
     */
    void clear() {
        trackedVillagers.clear();
        lastPeriodicRerollGameTicks.clear();
        lastTradingPresenceGameTicks.clear();
        pendingProcessedTrades.clear();
    }

    /**
     * Passes the villager and its current trading player to TradingSessionProximityRuntime, and
     * returns early if no player is trading.
     */
    private void maintainActiveTradingSession(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        Player tradingPlayer = villager.getTradingPlayer();
        if (tradingPlayer == null) {
            return;
        }
        TradingSessionProximityRuntime.maintainTradingProximity(villager, tradingPlayer);
    }

    /**
     * Detects trades by comparing each live row's uses with the same row in the snapshot. Each row
     * whose uses went up counts as a trade and is sent to the infinite-trades service. Rows that
     * are new since the snapshot, or whose uses stayed the same or dropped, are skipped. For
     * example, a row at 3 uses in the snapshot and 4 now counts as one trade.
     */
    private SuccessfulTradeProcessing processSuccessfulTrades(
            Villager villager,
            String professionId,
            TrackedTradeState trackedState,
            InfiniteTradesPolicy policy,
            boolean tradeAlreadyProcessed,
            long gameTick
    ) {
        List<TradeOfferRuntimeState> currentStates = offerStates(villager);
        // With no offers, only the pending flag can report a trade.
        if (currentStates.isEmpty()) {
            return new SuccessfulTradeProcessing(false, tradeAlreadyProcessed);
        }

        boolean offersChanged = false;
        // Starts from the pending flag, so a trade handled by the hook still counts even when no
        // uses increase shows up here.
        boolean tradeOccurred = tradeAlreadyProcessed;
        for (TradeOfferRuntimeState currentState : currentStates) {
            TradeOfferRuntimeState previousState = trackedState.offerState(currentState.absoluteRowIndex()).orElse(null);
            if (previousState == null || currentState.uses() <= previousState.uses()) {
                continue;
            }

            tradeOccurred = true;
            InfiniteTradeResult result = infiniteTradesService.applySuccessfulTrade(
                    new SuccessfulTradeRequest(
                            villagerTarget(villager),
                            actingPlayerUuid(villager),
                            professionId,
                            currentState,
                            gameTick
                    ),
                    policy
            );
            if (!result.offerStateChanged()) {
                continue;
            }

            liveTradeRegenerator.applyOfferRuntimeState(villager, result.offerState());
            offersChanged = true;
            VillagerOrdinance.LOGGER.debug(
                    "Applied infinite trades to villager {} row {} after successful trade",
                    villager.getUUID(),
                    result.offerState().absoluteRowIndex()
            );
        }

        return new SuccessfulTradeProcessing(offersChanged, tradeOccurred);
    }

    /**
     * A reroll needs all of these, in order: rerolls enabled in server config, no recent trading
     * presence, an eligible villager, and a due reroll. On success it regenerates the offers and
     * restarts the baseline at this tick.
     */
    private boolean processPeriodicReroll(Villager villager, TrackedTradeState trackedState, long gameTick) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(trackedState, "trackedState");

        ServerConfigModel serverConfig = VillagerOrdinanceConfigState.server();
        if (!serverConfig.periodicRerollsEnabled()) {
            return false;
        }
        if (periodicRerollBlockedByRecentTradingPresence(
                villager.getTradingPlayer() != null,
                lastTradingPresenceGameTicks.get(villager.getUUID()),
                gameTick
        )) {
            return false;
        }
        if (!periodicRerollEligible(villager, serverConfig)) {
            return false;
        }
        if (!periodicRerollDue(villager, trackedState, serverConfig, gameTick)) {
            return false;
        }

        liveTradeRegenerator.reroll(villager);
        lastPeriodicRerollGameTicks.put(villager.getUUID(), gameTick);
        VillagerOrdinance.LOGGER.debug("Applied periodic trade reroll to villager {}", villager.getUUID());
        return true;
    }

    /**
     * Blocks rerolls while a player is trading and during the grace period after the last tick one
     * was seen. A null last-seen tick never blocks. For example, with a player last seen at tick
     * 1000, rerolls are blocked at tick 1059 because 59 is below 60, and allowed at tick 1060.
     */
    static boolean periodicRerollBlockedByRecentTradingPresence(
            boolean tradingPlayerPresent,
            Long lastTradingPresenceGameTick,
            long gameTick
    ) {
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        if (tradingPlayerPresent) {
            return true;
        }
        if (lastTradingPresenceGameTick == null) {
            return false;
        }
        if (lastTradingPresenceGameTick < 0L) {
            throw new IllegalArgumentException("lastTradingPresenceGameTick must be >= 0");
        }
        return gameTick - lastTradingPresenceGameTick < PERIODIC_REROLL_TRADING_GRACE_TICKS;
    }

    /**
     * Keeps the baseline while presence is unchanged, and restarts it at the current tick when a
     * trading player appears or leaves. The interval is therefore counted from the latest start or
     * end of a session. Negative ticks are rejected.
     */
    static long periodicRerollBaselineForTradingState(
            boolean previousTradingPlayerPresent,
            boolean tradingPlayerPresent,
            long previousBaselineGameTick,
            long gameTick
    ) {
        if (previousBaselineGameTick < 0L) {
            throw new IllegalArgumentException("previousBaselineGameTick must be >= 0");
        }
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        return previousTradingPlayerPresent == tradingPlayerPresent
                ? previousBaselineGameTick
                : gameTick;
    }

    /**
     * Only after a trade, and only when the rule is on, keeps raising the villager's career while
     * its shouldIncreaseLevel returns true.
     */
    private boolean processSeamlessInstantLevelUps(
            Villager villager,
            GameplayConfigModel.TradeRules tradeRules,
            boolean tradeOccurred
    ) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(tradeRules, "tradeRules");
        if (!tradeRules.seamlessInstantLevelUpsEnabled() || !tradeOccurred) {
            return false;
        }

        boolean changed = false;
        int safety = 0;
        // The safety counter caps a pass at five career increases even if shouldIncreaseLevel
        // keeps returning true.
        while (invokeVillagerBoolean(villager, SHOULD_INCREASE_LEVEL) && safety < 5) {
            invokeIncreaseMerchantCareer(villager);
            changed = true;
            safety++;
        }
        if (changed) {
            // Clearing the merchant timer and the level-up-on-update flag stops the villager's own
            // delayed level-up from running later on top of the one just applied.
            clearVanillaDelayedLevelUpState(villager);
            // Each pass with at least one level-up adds regeneration for 200 ticks at amplifier 0.
            villager.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 0));
            // Refreshes the prices and offers shown to any trading player after the level change.
            liveTradeRegenerator.refreshTradingPlayerPricesAndOffers(villager);
            VillagerOrdinance.LOGGER.debug(
                    "Applied seamless instant level-up to villager {} at level {}",
                    villager.getUUID(),
                    villager.getVillagerData().level()
            );
        }
        return changed;
    }

    /**
     * A villager is eligible only with no trading player, a profession other than NONE or NITWIT,
     * and at least one offer. It also needs either the allow-after-trading setting or no trading
     * history.
     */
    private boolean periodicRerollEligible(Villager villager, ServerConfigModel serverConfig) {
        if (villager.getTradingPlayer() != null) {
            return false;
        }
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        if (profession.is(VillagerProfession.NONE) || profession.is(VillagerProfession.NITWIT)) {
            return false;
        }
        if (villager.getOffers().isEmpty()) {
            return false;
        }
        return serverConfig.allowPeriodicRerollsAfterTrading() || !villagerHasStartedTrading(villager);
    }

    /**
     * With a positive interval, a reroll is due once the villager has a valid job site whose type
     * fits its profession, has a nonzero last-worked tick, and the interval has passed since the
     * baseline. For example, with an interval of 2400 and a baseline of 1000, the reroll is due
     * from tick 3400.
     */
    private boolean periodicRerollDue(
            Villager villager,
            TrackedTradeState trackedState,
            ServerConfigModel serverConfig,
            long gameTick
    ) {
        int intervalTicks = serverConfig.periodicRerollIntervalTicks();
        if (intervalTicks <= 0) {
            // With an interval of zero or less, the job-site checks are skipped, and a reroll is
            // due whenever the last-worked-at-POI tick has moved past the snapshot value.
            return currentLastWorkedAtPoiGameTick(villager) > trackedState.lastWorkedAtPoiGameTick();
        }
        if (!hasValidJobSite(villager) || !workstationMatchesProfession(villager)) {
            return false;
        }
        if (currentLastWorkedAtPoiGameTick(villager) <= 0L) {
            return false;
        }

        // A missing baseline counts as zero elapsed time, so the reroll is not due on that pass.
        long lastAppliedTick = lastPeriodicRerollGameTicks.getOrDefault(villager.getUUID(), gameTick);
        return gameTick - lastAppliedTick >= intervalTicks;
    }

    /**
     * Any experience, a level above 1, or any offer with uses counts as having traded.
     */
    private boolean villagerHasStartedTrading(Villager villager) {
        if (villager.getVillagerXp() > 0 || villager.getVillagerData().level() > 1) {
            return true;
        }
        for (MerchantOffer offer : villager.getOffers()) {
            if (offer.getUses() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes straight to the two private Villager fields, and a failed write surfaces as an
     * IllegalStateException.
     */
    private void clearVanillaDelayedLevelUpState(Villager villager) {
        writeIntField(villager, UPDATE_MERCHANT_TIMER, 0);
        writeBooleanField(villager, INCREASE_PROFESSION_LEVEL_ON_UPDATE, false);
    }

    /**
     * Only villagers with at least one exhausted offer are considered. The service decides, from
     * the villager's own restock predicates, job-site facts and restock counters, whether to
     * override. Only when it does is the villager's restock method invoked and the trading
     * player's offers synced.
     */
    private boolean processForcedRestock(
            Villager villager,
            String professionId,
            ForcedRestockPolicy policy,
            long gameTick
    ) {
        VillagerTradeRuntimeState tradeState = tradeState(villager);
        if (!tradeState.hasExhaustedOffers()) {
            return false;
        }

        // Game time and overworld clock time are both clamped to zero or more before they go into
        // the request.
        ForcedRestockResult result = forcedRestockService.apply(
                new ForcedRestockRequest(
                        villagerTarget(villager),
                        actingPlayerUuid(villager),
                        professionId,
                        gameTick,
                        Math.max(0L, villager.level().getOverworldClockTime()),
                        invokeVillagerBoolean(villager, SHOULD_RESTOCK),
                        invokeVillagerBoolean(villager, ALLOWED_TO_RESTOCK),
                        hasValidJobSite(villager),
                        workstationMatchesProfession(villager),
                        villager.getBrain().hasMemoryValue(MemoryModuleType.JOB_SITE),
                        tradeState
                ),
                policy
        );
        if (!result.overrideApplied()) {
            return false;
        }

        invokeRestock(villager);
        liveTradeRegenerator.syncTradingPlayerOffers(villager);
        VillagerOrdinance.LOGGER.debug("Applied forced restock override to villager {}", villager.getUUID());
        return true;
    }

    /**
     * The level is clamped to at least 1 to satisfy the TrackedTradeState check. Trading presence
     * is recorded so the next pass can tell when trading starts or stops.
     */
    private TrackedTradeState snapshotState(Villager villager) {
        return new TrackedTradeState(
                villager,
                professionId(villager),
                Math.max(1, villager.getVillagerData().level()),
                tradeState(villager),
                currentLastWorkedAtPoiGameTick(villager),
                villager.getTradingPlayer() != null
        );
    }

    /**
     * A change in villager level or in the number of offers counts as a layout change, even if
     * every offer kept its values.
     */
    private boolean liveOfferLayoutChanged(
            TrackedTradeState previous,
            TrackedTradeState current
    ) {
        Objects.requireNonNull(previous, "previous");
        Objects.requireNonNull(current, "current");
        return previous.villagerLevel() != current.villagerLevel()
                || previous.tradeState().offers().size() != current.tradeState().offers().size();
    }

    /**
     * Bundles the clamped offer rows with the restocks-today count and the last restock game time,
     * both read from private fields.
     */
    private VillagerTradeRuntimeState tradeState(Villager villager) {
        return VillagerTradeRuntimeState.create(
                offerStates(villager),
                readIntField(villager, NUMBER_OF_RESTOCKS_TODAY),
                readLongField(villager, LAST_RESTOCK_GAME_TIME)
        );
    }

    /**
     * Reads LAST_WORKED_AT_POI only after hasMemoryValue confirms it is present.
     */
    private long currentLastWorkedAtPoiGameTick(Villager villager) {
        return safeMemoryGameTick(
                villager.getBrain().hasMemoryValue(MemoryModuleType.LAST_WORKED_AT_POI),
                villager.getBrain().getMemoryInternal(MemoryModuleType.LAST_WORKED_AT_POI)
        );
    }

    /**
     * Returns 0 when the memory is absent or holds no value, so a villager that never worked reads
     * as tick 0.
     */
    static long safeMemoryGameTick(boolean memoryPresent, Optional<Long> memoryValue) {
        return memoryPresent ? memoryValue.orElse(0L) : 0L;
    }

    /**
     * The row index is the offer's position in the live list. Uses and demand are clamped to 0 or
     * more, and max uses to 1 or more. Returns an unmodifiable copy.
     */
    private List<TradeOfferRuntimeState> offerStates(Villager villager) {
        MerchantOffers offers = villager.getOffers();
        List<TradeOfferRuntimeState> runtimeStates = new ArrayList<>(offers.size());
        for (int absoluteRowIndex = 0; absoluteRowIndex < offers.size(); absoluteRowIndex++) {
            MerchantOffer offer = offers.get(absoluteRowIndex);
            runtimeStates.add(new TradeOfferRuntimeState(
                    absoluteRowIndex,
                    Math.max(0, offer.getUses()),
                    Math.max(1, offer.getMaxUses()),
                    Math.max(0, offer.getDemand()),
                    offer.isOutOfStock()
            ));
        }
        return List.copyOf(runtimeStates);
    }

    /**
     * Matches by reference, not equals, so only the exact offer instance that was traded is found.
     * Builds the same clamped state as offerStates.
     */
    private Optional<TradeOfferRuntimeState> offerState(Villager villager, MerchantOffer targetOffer) {
        MerchantOffers offers = villager.getOffers();
        for (int absoluteRowIndex = 0; absoluteRowIndex < offers.size(); absoluteRowIndex++) {
            MerchantOffer currentOffer = offers.get(absoluteRowIndex);
            if (currentOffer == targetOffer) {
                return Optional.of(new TradeOfferRuntimeState(
                        absoluteRowIndex,
                        Math.max(0, currentOffer.getUses()),
                        Math.max(1, currentOffer.getMaxUses()),
                        Math.max(0, currentOffer.getDemand()),
                        currentOffer.isOutOfStock()
                ));
            }
        }
        return Optional.empty();
    }

    /**
     * Prefers the current trading player, then the last traded player read from the private field,
     * then the fallback UUID.
     */
    private UUID actingPlayerUuid(Villager villager) {
        Player tradingPlayer = villager.getTradingPlayer();
        if (tradingPlayer != null) {
            return tradingPlayer.getUUID();
        }

        Object lastTradedPlayer = readField(villager, LAST_TRADED_PLAYER);
        // The pattern test also rejects a null field value, which falls through to the fallback.
        if (lastTradedPlayer instanceof Player player) {
            return player.getUUID();
        }
        return UNKNOWN_PLAYER_UUID;
    }

    /**
     * Resets demand only when the rule is on and the restock counters advanced since the
     * pass-start snapshot. The trading player's offers are synced only if some demand actually
     * changed.
     */
    private boolean processDemandResetAfterRestock(
            Villager villager,
            TrackedTradeState trackedState,
            GameplayConfigModel.TradeRules tradeRules
    ) {
        if (!tradeRules.resetDemandOnRestock()) {
            return false;
        }

        VillagerTradeRuntimeState currentTradeState = tradeState(villager);
        if (!restockAdvanced(trackedState.tradeState(), currentTradeState)) {
            return false;
        }

        boolean changed = applyDemandReset(villager, tradeRules.restockDemandResetMode());
        if (changed) {
            liveTradeRegenerator.syncTradingPlayerOffers(villager);
            VillagerOrdinance.LOGGER.debug(
                    "Applied {} demand reset to villager {} after restock",
                    tradeRules.restockDemandResetMode(),
                    villager.getUUID()
            );
        }
        return changed;
    }

    /**
     * Each offer's demand goes through the mode's apply, and the result is written only when it
     * differs. Returns whether any offer was written.
     */
    private boolean applyDemandReset(Villager villager, RestockDemandResetMode mode) {
        MerchantOffers offers = villager.getOffers();
        boolean changed = false;
        for (MerchantOffer offer : offers) {
            int currentDemand = offer.getDemand();
            int nextDemand = mode.apply(currentDemand);
            if (nextDemand == currentDemand) {
                continue;
            }

            writeIntField(offer, OFFER_DEMAND, nextDemand);
            changed = true;
        }
        return changed;
    }

    /**
     * A restock counts as advanced if the last restock tick is later or more restocks were used
     * today. For example, a count going from 1 to 2 with the same tick still counts.
     */
    private boolean restockAdvanced(VillagerTradeRuntimeState previous, VillagerTradeRuntimeState current) {
        return current.lastRestockGameTick() > previous.lastRestockGameTick()
                || current.dailyRestocksUsed() > previous.dailyRestocksUsed();
    }

    /**
     * A job site counts only if it is remembered, lies in the villager's own dimension, and the
     * POI manager still reports a type at that position.
     */
    private boolean hasValidJobSite(Villager villager) {
        Optional<GlobalPos> jobSite = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        return jobSite.filter(globalPos -> sameDimension(villager, globalPos))
                .flatMap(globalPos -> serverLevel(villager).getPoiManager().getType(globalPos.pos()))
                .isPresent();
    }

    private boolean workstationMatchesProfession(Villager villager) {
        Optional<GlobalPos> jobSite = villager.getBrain().getMemory(MemoryModuleType.JOB_SITE);
        // Uses the same lookup as hasValidJobSite, then requires the profession's held-job-site
        // predicate to accept that POI type. Returns false when there is no usable job site.
        Optional<Holder<PoiType>> jobSiteType = jobSite.filter(globalPos -> sameDimension(villager, globalPos))
                .flatMap(globalPos -> serverLevel(villager).getPoiManager().getType(globalPos.pos()));
        return jobSiteType
                .map(type -> villager.getVillagerData().profession().value().heldJobSite().test(type))
                .orElse(false);
    }

    /**
     * Captures the UUID, the entity id, the dimension identifier as a string, and the block
     * coordinates.
     */
    private VillagerTarget villagerTarget(Villager villager) {
        BlockPos blockPos = villager.blockPosition();
        return new VillagerTarget(
                villager.getUUID(),
                villager.getId(),
                new VillagerTarget.WorldPosition(
                        villager.level().dimension().identifier().toString(),
                        blockPos.getX(),
                        blockPos.getY(),
                        blockPos.getZ()
                )
        );
    }

    /**
     * Falls back to minecraft:unknown when the compat lookup returns null, so tracked profession
     * ids are never null.
     */
    private String professionId(Villager villager) {
        return Objects.requireNonNullElse(
                Minecraft12111Compat.professionId(villager.getVillagerData().profession()),
                Identifier.tryParse("minecraft:unknown")
        ).toString();
    }

    private boolean sameDimension(Villager villager, GlobalPos globalPos) {
        return villager.level().dimension().equals(globalPos.dimension());
    }

    /**
     * The cast holds because tick only processes villagers whose level is a ServerLevel, and the
     * job-site helpers are reached only from there.
     */
    private ServerLevel serverLevel(Villager villager) {
        return (ServerLevel) villager.level();
    }

    /**
     * The reflective result is unboxed to boolean, and a reflection failure becomes an
     * IllegalStateException naming the method.
     */
    private boolean invokeVillagerBoolean(Villager villager, Method method) {
        try {
            return (boolean) VillagerRuntimeCompat.invokeVillagerMethod(villager, method);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to invoke Villager#" + method.getName(), exception);
        }
    }

    /**
     * Unlike the other calls, restock is invoked directly on its Method handle.
     */
    private void invokeRestock(Villager villager) {
        try {
            RESTOCK.invoke(villager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to invoke Villager#restock", exception);
        }
    }

    private void invokeIncreaseMerchantCareer(Villager villager) {
        try {
            VillagerRuntimeCompat.invokeVillagerMethod(
                    villager,
                    INCREASE_MERCHANT_CAREER
            );
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to invoke Villager#increaseMerchantCareer", exception);
        }
    }

    /**
     * Reads go through Number, so the unboxed value converts to the requested primitive width.
     */
    private int readIntField(Villager villager, Field field) {
        return ((Number) readField(villager, field)).intValue();
    }

    private long readLongField(Villager villager, Field field) {
        return ((Number) readField(villager, field)).longValue();
    }

    /**
     * Reflection failures are rethrown unchecked with the field name, so callers need no checked
     * handling.
     */
    private Object readField(Villager villager, Field field) {
        try {
            return field.get(villager);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Failed to read Villager#" + field.getName(), exception);
        }
    }

    /**
     * Used for both Villager and MerchantOffer targets, so the error message names the field's
     * declaring class.
     */
    private void writeIntField(Object target, Field field, int value) {
        try {
            field.setInt(target, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Failed to write " + field.getDeclaringClass().getSimpleName() + "#" + field.getName(),
                    exception
            );
        }
    }

    private void writeBooleanField(Object target, Field field, boolean value) {
        try {
            field.setBoolean(target, value);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Failed to write " + field.getDeclaringClass().getSimpleName() + "#" + field.getName(),
                    exception
            );
        }
    }

    /**
     * These resolvers run during static initialization to fill the handles above.
     */
    private static Field resolveVillagerField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(Villager.class, name);
    }

    private static Field resolveMerchantOfferField(String name) {
        return RuntimeReflectionResolver.resolveDeclaredField(MerchantOffer.class, name);
    }

    private static Method resolveVillagerMethod(String name, Class<?>... parameterTypes) {
        return RuntimeReflectionResolver.resolveDeclaredMethod(Villager.class, name, parameterTypes);
    }

    /**
     * Result of processSuccessfulTrades: whether any offer row was rewritten, and whether any
     * trade happened this pass.
     */
    private record SuccessfulTradeProcessing(boolean offersChanged, boolean tradeOccurred) {
    }

    /**
     * Per-villager snapshot stored at the end of each pass. The compact constructor requires a
     * non-null villager, profession and trade state, a level of at least 1, and a last-worked tick
     * of zero or more.
     */
    private record TrackedTradeState(
            Villager villager,
            String professionId,
            int villagerLevel,
            VillagerTradeRuntimeState tradeState,
            long lastWorkedAtPoiGameTick,
            boolean tradingPlayerPresent
    ) {
        private TrackedTradeState {
            Objects.requireNonNull(villager, "villager");
            Objects.requireNonNull(professionId, "professionId");
            if (villagerLevel < 1) {
                throw new IllegalArgumentException("villagerLevel must be >= 1");
            }
            Objects.requireNonNull(tradeState, "tradeState");
            if (lastWorkedAtPoiGameTick < 0L) {
                throw new IllegalArgumentException("lastWorkedAtPoiGameTick must be >= 0");
            }
        }

        /**
         * Out-of-range rows give an empty result, so rows added since the snapshot are never
         * treated as trades.
         */
        private Optional<TradeOfferRuntimeState> offerState(int absoluteRowIndex) {
            if (absoluteRowIndex < 0 || absoluteRowIndex >= tradeState.offers().size()) {
                return Optional.empty();
            }
            return Optional.of(tradeState.offers().get(absoluteRowIndex));
        }
    }
}
