package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.condition.ConditionEvaluator;
import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.condition.ConditionPreviewDepthPlanner;
import art.arcane.pepsied.villagerordinance.condition.ConditionTreeCodec;
import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.config.ServerConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;
import art.arcane.pepsied.villagerordinance.cycle.AutoCyclePolicy;
import art.arcane.pepsied.villagerordinance.cycle.CycleEvaluator;
import art.arcane.pepsied.villagerordinance.cycle.CycleResult;
import art.arcane.pepsied.villagerordinance.cycle.CycleResultStatus;
import art.arcane.pepsied.villagerordinance.cycle.CycleSession;
import art.arcane.pepsied.villagerordinance.cycle.CycleSessionManager;
import art.arcane.pepsied.villagerordinance.cycle.CycleStartRequest;
import art.arcane.pepsied.villagerordinance.cycle.CycleStopRequest;
import art.arcane.pepsied.villagerordinance.cycle.CycleTickContext;
import art.arcane.pepsied.villagerordinance.item.VillagerOrdinanceItems;
import art.arcane.pepsied.villagerordinance.item.VillagerPickupItemData;
import art.arcane.pepsied.villagerordinance.network.RemoteMerchantValidityAccess;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserEntry;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerInfoState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerLocateQueryType;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestDetrainPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestEmptyVillagerInventoryPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestManualRerollPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestNearestMatchRollbackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestOpenVillageTradePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPickupVillagerPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestPoiActionPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestTakeVillagerInventoryStackPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SRequestVillageTradeBrowserPayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStartAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SStopAutoCyclePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.payload.c2s.C2SUpdateViewPreferencesPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CCycleStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CLocateVillagersByEnchantmentPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2COpenVillagerInspectorPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPoiDebugStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CPrepareMerchantOpenPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CStopReasonPayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CTradeViewStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillageTradeBrowserStatePayload;
import art.arcane.pepsied.villagerordinance.network.payload.s2c.S2CVillagerInfoStatePayload;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCache;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheInvalidationReason;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistenceService;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentSavedData;
import art.arcane.pepsied.villagerordinance.persistence.VillagerPersistentState;
import art.arcane.pepsied.villagerordinance.platform.RuntimeReflectionResolver;
import art.arcane.pepsied.villagerordinance.poi.PoiActionRequest;
import art.arcane.pepsied.villagerordinance.poi.PoiDebugPolicy;
import art.arcane.pepsied.villagerordinance.poi.PoiDebugService;
import art.arcane.pepsied.villagerordinance.reroll.ManualRerollPolicy;
import art.arcane.pepsied.villagerordinance.reroll.ManualRerollRequest;
import art.arcane.pepsied.villagerordinance.reroll.ManualRerollService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;
import art.arcane.pepsied.villagerordinance.trade.infinite.InfiniteTradesService;
import art.arcane.pepsied.villagerordinance.trade.restock.ForcedRestockService;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerHookRuntime;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;
import art.arcane.pepsied.villagerordinance.villager.hook.WanderingTraderSettlementRuntime;
import art.arcane.pepsied.villagerordinance.villager.hook.WanderingTraderVisitRuntime;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerHookRuntime;
import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerInfectionPolicy;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyHook;
import art.arcane.pepsied.villagerordinance.villager.reset.DetrainPolicy;
import art.arcane.pepsied.villagerordinance.villager.reset.DetrainRequest;
import art.arcane.pepsied.villagerordinance.villager.reset.DetrainResult;
import art.arcane.pepsied.villagerordinance.villager.reset.DetrainStatus;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerResetService;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.pathfinder.Path;

public final class VillagerOrdinanceServerRuntime {

    /**
     * Upper tier cap passed to the preview depth planner, so an auto-cycle reroll never asks for
     * previews beyond tier 5.
     */
    private static final int MAX_PREVIEWED_TIER = 5;
    /**
     * Profession id reported for a villager that is not loaded and has no locked trade cache entry
     * to read a real profession from.
     */
    private static final String UNKNOWN_PROFESSION_ID = "minecraft:unknown";
    /**
     * Overlay texts sent when a config rule blocks an action; the traded-villager texts are used
     * when `canRerollLiveOffers` returns false.
     */
    private static final String TRADED_VILLAGER_REROLL_BLOCKED_MESSAGE =
            "Rerolls are disabled for villagers that have already traded.";
    private static final String TRADED_VILLAGER_ROLLBACK_BLOCKED_MESSAGE =
            "Rollback is disabled for villagers that have already traded.";
    private static final String VILLAGE_TRADE_BROWSER_DISABLED_MESSAGE =
            "Village trade browser is disabled on this server.";
    private static final String LONG_RANGE_TRADING_DISABLED_MESSAGE =
            "Long-range trading is disabled on this server.";
    /**
     * Sent when a player queues a walk-to-player trade for a villager whose pending request
     * belongs to another online player.
     */
    private static final String LONG_RANGE_TRADING_PATHFIND_BUSY_MESSAGE =
            "That villager is already on the way to another player.";
    private static final String VILLAGER_MANAGEMENT_RANGE_MESSAGE =
            "Villager management actions require normal interaction range.";
    /**
     * Used both as the overlay text and as the recorded stop message when an auto-cycle session is
     * ended because the villager has traded.
     */
    private static final String AUTO_CYCLE_TRADED_VILLAGER_STOP_MESSAGE =
            "Auto-cycle stopped because rerolls are disabled for villagers that have already traded.";
    /**
     * Dynamic reroll budget inputs: the budget is 50 ms minus the server's average tick time minus
     * 2 ms of headroom, never below 1 ms, and never more than 4096 rerolls in one tick.
     */
    private static final double TARGET_TICK_MILLIS = 50.0;
    private static final double DYNAMIC_REROLL_TICK_HEADROOM_MILLIS = 2.0;
    private static final double MIN_DYNAMIC_REROLL_BUDGET_MILLIS = 1.0;
    private static final int MAX_DYNAMIC_REROLLS_PER_TICK = 4096;
    /**
     * Inspector heartbeat window in game ticks; an inspecting player's preferences older than 40
     * ticks are pruned and no longer hold the villager still.
     */
    private static final long INSPECTOR_HEARTBEAT_TIMEOUT_TICKS = 40L;
    /**
     * Bounds for the village trade browser radius in blocks; the config maximum is clamped into
     * 8..256 and every request radius is clamped into 8..that maximum.
     */
    private static final int MIN_VILLAGE_TRADE_BROWSER_RADIUS = 8;
    private static final int MAX_VILLAGE_TRADE_BROWSER_RADIUS = 256;
    /**
     * Navigation speed used both when a villager walks to a player with a pending trade and when
     * it is pulled toward an inspecting player.
     */
    private static final double VILLAGE_TRADE_PATH_SPEED = 0.6D;
    /**
     * Squared distance limit (2.5 blocks squared) used for management range only when the
     * reflective vanilla interaction range check is not available.
     */
    private static final double VILLAGE_TRADE_INTERACTION_DISTANCE_SQ = 6.25D;
    /**
     * Ticks a pending walk-to-player trade may go without meaningful progress before the stuck
     * fallback opens the trade anyway.
     */
    private static final long VILLAGE_TRADE_STUCK_TIMEOUT_TICKS = 60L;
    /**
     * A pending request counts as making progress only when its closest squared distance drops by
     * at least 1.0.
     */
    private static final double VILLAGE_TRADE_PROGRESS_DISTANCE_DELTA_SQ = 1.0D;
    /**
     * Resolved once at class load; holds null when the player method cannot be found, which
     * switches range checks to the squared distance fallback.
     */
    private static final Method PLAYER_ENTITY_INTERACTION_RANGE_CHECK = resolveOptionalPlayerMethod(
            "isWithinEntityInteractionRange",
            Entity.class,
            double.class
    );

    private final TradeViewSyncService tradeViewSyncService;
    private final LockedTradeCacheService lockedTradeCacheService;
    private final ManualRerollService manualRerollService;
    private final CycleSessionManager cycleSessionManager;
    private final InfiniteTradesService infiniteTradesService;
    private final ForcedRestockService forcedRestockService;
    private final VillagerResetService villagerResetService;
    private final PoiDebugService poiDebugService;
    private final VillagerLiveTradeRegenerator liveTradeRegenerator;
    private final VillagerLiveInfoBuilder liveInfoBuilder;
    private final ConditionEvaluator conditionEvaluator;
    private final ConditionPreviewDepthPlanner conditionPreviewDepthPlanner;
    private final VillagerLiveStateAdapter liveStateAdapter;
    private final VillagerHookRuntime villagerHookRuntime;
    private final WanderingTraderSettlementRuntime wanderingTraderSettlementRuntime;
    private final ZombieVillagerHookRuntime zombieVillagerHookRuntime;
    private final VillagerTradeHookRuntime villagerTradeHookRuntime;
    private final WanderingTraderVisitRuntime wanderingTraderVisitRuntime;
    private final NearestMatchRollbackManager nearestMatchRollbackManager;
    private final VillagerPersistenceService persistenceService;
    /**
     * Raw condition payloads per villager UUID, kept so a tree outlives an auto-cycle session,
     * feeds nearest-match progress, and is written to persistent state.
     */
    private final Map<UUID, ConditionTreePayload> storedConditions = new ConcurrentHashMap<>();
    /**
     * One preference record per player UUID, naming the single villager that player is viewing and
     * which panels are open.
     */
    private final Map<UUID, ClientViewPreferences> clientViewPreferences = new ConcurrentHashMap<>();
    /**
     * Pending walk-to-player trade per player; at most one per player because a new request
     * cancels the old one.
     */
    private final Map<UUID, PendingVillageTradeRequest> pendingVillageTradeRequestsByPlayer = new ConcurrentHashMap<>();
    /**
     * Reverse index from villager UUID to the player owning its pending request, so a villager can
     * be claimed by only one player at a time.
     */
    private final Map<UUID, UUID> pendingVillageTradeOwnersByVillager = new ConcurrentHashMap<>();

    /**
     * Builds the service graph in dependency order: the locked trade cache and trade view sync are
     * created first because reroll, cycle, reset, live state and persistence services all share
     * those same instances.
     */
    public VillagerOrdinanceServerRuntime() {
        this.tradeViewSyncService = new TradeViewSyncService();
        this.lockedTradeCacheService = new LockedTradeCacheService();
        this.manualRerollService = new ManualRerollService(this.lockedTradeCacheService, this.tradeViewSyncService);
        this.cycleSessionManager = new CycleSessionManager(
                new CycleEvaluator(),
                this.lockedTradeCacheService,
                this.tradeViewSyncService
        );
        this.infiniteTradesService = new InfiniteTradesService();
        this.forcedRestockService = new ForcedRestockService();
        this.villagerResetService = new VillagerResetService(
                this.lockedTradeCacheService,
                this.cycleSessionManager,
                this.infiniteTradesService,
                this.forcedRestockService
        );
        this.poiDebugService = new PoiDebugService();
        this.liveTradeRegenerator = new VillagerLiveTradeRegenerator();
        this.liveInfoBuilder = new VillagerLiveInfoBuilder();
        this.conditionEvaluator = new ConditionEvaluator();
        this.conditionPreviewDepthPlanner = new ConditionPreviewDepthPlanner();
        this.liveStateAdapter = new VillagerLiveStateAdapter(this.lockedTradeCacheService, this.liveTradeRegenerator);
        this.villagerHookRuntime = new VillagerHookRuntime(this.lockedTradeCacheService);
        this.wanderingTraderSettlementRuntime = new WanderingTraderSettlementRuntime();
        this.zombieVillagerHookRuntime = new ZombieVillagerHookRuntime();
        this.villagerTradeHookRuntime = new VillagerTradeHookRuntime(
                this.infiniteTradesService,
                this.forcedRestockService,
                this.liveTradeRegenerator,
                this.liveStateAdapter
        );
        this.wanderingTraderVisitRuntime = new WanderingTraderVisitRuntime();
        this.nearestMatchRollbackManager = new NearestMatchRollbackManager();
        // Persistence receives the same instances that hold runtime state, so snapshots taken for
        // saving read the live cache, preview decks, sessions and rollback candidates.
        this.persistenceService = new VillagerPersistenceService(
                this.lockedTradeCacheService,
                this.liveStateAdapter,
                this.cycleSessionManager,
                this.infiniteTradesService,
                this.forcedRestockService,
                this.nearestMatchRollbackManager
        );
    }

    /**
     * Starts an auto-cycle session: validates range, records the condition tree, seeds a
     * nearest-match candidate from the current offers, asks the session manager to start, then
     * sends full state with a forced trade view sync.
     */
    public void handleStartAutoCycle(
            ServerPlayer player,
            C2SStartAutoCyclePayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        // A null result means the helper has already told the client why (missing villager or out
        // of range), so nothing more is sent here.
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        // The raw payload is stored before it is compiled, so it stays recorded even if compiling
        // below throws.
        storedConditions.put(payload.villager().villagerUuid(), payload.conditionTree());
        Optional<CycleSession> startedSession = Optional.empty();
        try {
            ConditionNode startConditionTree = conditionEvaluator.compile(payload.conditionTree());
            // Records the pre-cycle offers as a candidate so the player can return to the starting
            // state if later rerolls are worse.
            considerNearestMatchCandidate(liveSnapshot, startConditionTree, gameplayConfig);
            CycleResult result = cycleSessionManager.start(
                    CycleStartRequest.create(
                            liveSnapshot.target(),
                            player.getUUID(),
                            payload.conditionTree(),
                            payload.cycleSettings(),
                            payload.resumeFromLastStop(),
                            currentGameTick(player.level().getServer()),
                            liveSnapshot.professionId(),
                            liveSnapshot.highestUnlockedTier(),
                            liveSnapshot.previewedOffers(),
                            gameplayConfig.trades().lockedTradeVisibilityAllowed()
                    ),
                    AutoCyclePolicy.fromGameplay(gameplayConfig)
            );
            // The started session is looked up only on success; its compiled tree drives the
            // nearest-match trade view projection below.
            if (result.status() == CycleResultStatus.STARTED) {
                startedSession = cycleSessionManager.activeSessionFor(payload.villager().villagerUuid());
            }
            // The traded check comes after start, so a blocked villager gets a started session
            // that is stopped at once with a session-invalidated reason instead of never being
            // recorded.
            if (result.status() == CycleResultStatus.STARTED && !canRerollLiveOffers(liveSnapshot.villager(), gameplayConfig)) {
                result = stopAutoCycleForTradedVillager(liveSnapshot, gameplayConfig, currentGameTick(player.level().getServer()));
                player.sendOverlayMessage(Component.literal(AUTO_CYCLE_TRADED_VILLAGER_STOP_MESSAGE));
            }
            // The manager can stop on start when the current offers already satisfy the profile;
            // that full match is then stored as the candidate and may be restored.
            if (result.status() == CycleResultStatus.STOPPED
                    && isFullProfileMatchStop(result.cycleViewState().lastStop().reason())) {
                liveSnapshot = promoteFullMatchAsNearestCandidate(liveSnapshot, startConditionTree, gameplayConfig);
            }
            // Copied into an effectively final local so the lambdas below can capture it after
            // `liveSnapshot` was reassigned.
            LiveVillagerSnapshot displaySnapshot = liveSnapshot;
            ActionAvailability actionAvailability = actionAvailability(player, displaySnapshot.villager(), gameplayConfig);
            // A running session shows the projected nearest-match trades when available; a stopped
            // or rejected start reuses the manager's trade view with action flags recomputed for
            // this player.
            TradeViewState tradeViewState = result.status() == CycleResultStatus.STARTED
                    ? startedSession
                    .<TradeViewState>map(session -> maybeProjectNearestMatchTradeViewDuringAutoCycle(
                            displaySnapshot,
                            session.conditionTree(),
                            gameplayConfig,
                            player
                    ))
                    .orElseGet(() -> tradeViewStateFor(displaySnapshot, actionAvailability, gameplayConfig))
                    : withActionAvailability(result.tradeViewState(), actionAvailability);
            PoiDebugState poiDebugState = poiDebugStateFor(displaySnapshot, player, gameplayConfig, actionAvailability.managementEnabled());
            VillagerInfoState villagerInfoState = villagerInfoStateFor(displaySnapshot, player, gameplayConfig, actionAvailability);
            // Forces the trade view packet even when config defers trade view sync until a session
            // stops, so the client sees the starting trades.
            sendState(
                    player,
                    tradeViewState,
                    result.cycleViewState(),
                    poiDebugState,
                    villagerInfoState,
                    Optional.of(displaySnapshot),
                    result.stopStateChanged(),
                    true,
                    packetSender
            );
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn(
                    "Rejected {} from {} because the cycle start request was invalid",
                    payload.packetId(),
                    player.getGameProfile().name(),
                    exception
            );
            syncCurrentState(player, liveSnapshot, packetSender);
        }
    }

    /**
     * Stops a session and, when it really ended, completes the full preview and either promotes a
     * full match or rolls back to the stored nearest match.
     */
    public void handleStopAutoCycle(
            ServerPlayer player,
            C2SStopAutoCyclePayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        // Uses the fallback snapshot because the villager may be unloaded; stopping must still
        // work from the locked trade cache in that case.
        SnapshotFallback snapshotFallback = currentOrFallbackSnapshot(player.level().getServer(), payload.villager(), player);
        // Captured before stopping because `stop` ends the session and its condition tree would no
        // longer be reachable afterwards.
        Optional<CycleSession> activeSession = cycleSessionManager.activeSessionFor(payload.villager().villagerUuid());
        try {
            CycleResult result = cycleSessionManager.stop(
                    CycleStopRequest.create(
                            snapshotFallback.target(),
                            currentGameTick(player.level().getServer()),
                            snapshotFallback.professionId(),
                            snapshotFallback.highestUnlockedTier(),
                            snapshotFallback.previewedOffers(),
                            gameplayConfig.trades().lockedTradeVisibilityAllowed()
                    )
            );
            // Post-stop processing runs only when a session existed, so stopping an idle villager
            // just echoes state.
            if (result.status() == CycleResultStatus.STOPPED && activeSession.isPresent()) {
                // The full preview is completed first so promotion and rollback compare against
                // every tier, not only those previewed during cycling.
                snapshotFallback = maybeCompleteFullPreviewOnStop(snapshotFallback, player, gameplayConfig);
                if (isFullProfileMatchStop(result.cycleViewState().lastStop().reason())) {
                    snapshotFallback = promoteFullMatchAsNearestCandidate(snapshotFallback, activeSession.get().conditionTree(), gameplayConfig, player);
                } else {
                    snapshotFallback = maybeRollbackToNearestMatch(
                            snapshotFallback,
                            activeSession.get().conditionTree(),
                            gameplayConfig,
                            result.cycleViewState().lastStop(),
                            player
                    ).orElse(snapshotFallback);
                }
            }
            // Stop reason and forced trade sync are both enabled so the client shows why it
            // stopped and the final trades even if sync was deferred.
            sendState(player, snapshotFallback.tradeViewState(), result.cycleViewState(), snapshotFallback.poiDebugState(), snapshotFallback.villagerInfoState(), snapshotFallback.liveSnapshot(), result.stopStateChanged(), true, packetSender);
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn(
                    "Failed to stop auto-cycle for villager {} from {}",
                    payload.villager().villagerUuid(),
                    player.getGameProfile().name(),
                    exception
            );
            // On failure the cycle view is rebuilt from the manager's current or last known state,
            // and no stop reason is sent.
            sendState(
                    player,
                    snapshotFallback.tradeViewState(),
                    currentCycleViewState(snapshotFallback.target(), snapshotFallback.tradeViewState()),
                    snapshotFallback.poiDebugState(),
                    snapshotFallback.villagerInfoState(),
                    snapshotFallback.liveSnapshot(),
                    false,
                    true,
                    packetSender
            );
        }
    }

    /**
     * Replaces the condition tree for a villager; here the payload is compiled before it is
     * stored, so an invalid tree leaves the previous stored payload in place.
     */
    public void handleUpdateConditionTree(
            ServerPlayer player,
            C2SUpdateConditionTreePayload payload,
            ServerPacketSender packetSender
    ) {
        LiveVillagerSnapshot liveSnapshot = requireLiveSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        try {
            ConditionNode conditionTree = conditionEvaluator.compile(payload.conditionTree());
            storedConditions.put(payload.villager().villagerUuid(), payload.conditionTree());
            // Returns true only if an active session adopted the new tree; only then is the
            // current state scored against it as a candidate.
            boolean activeSessionUpdated = cycleSessionManager.updateConditionTree(payload.villager().villagerUuid(), conditionTree);
            if (activeSessionUpdated) {
                considerNearestMatchCandidate(liveSnapshot, conditionTree, gameplayConfig());
            }
            syncCurrentState(player, liveSnapshot, packetSender);
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn(
                    "Rejected {} from {} because the condition payload was invalid",
                    payload.packetId(),
                    player.getGameProfile().name(),
                    exception
            );
            syncCurrentState(player, liveSnapshot, packetSender);
        }
    }

    /**
     * Records which panels a player has open for one villager, stamped with the current game tick
     * as the inspector heartbeat.
     */
    public void handleUpdateViewPreferences(ServerPlayer player, C2SUpdateViewPreferencesPayload payload) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(payload, "payload");
        // The record's constructor forces info and POI to false when the overlay is hidden, so the
        // check below sees the effective flags.
        ClientViewPreferences preferences = ClientViewPreferences.normalized(
                payload.villager(),
                payload.overlayVisible(),
                payload.infoVisible(),
                payload.poiVisible(),
                payload.inspectionActive(),
                currentGameTick(player.level().getServer())
        );
        // With nothing open the entry is removed; `viewPreferencesFor` then returns hidden
        // preferences and no POI or info packets are sent.
        if (!preferences.overlayVisible()
                && !preferences.infoVisible()
                && !preferences.poiVisible()
                && !preferences.inspectionActive()) {
            clientViewPreferences.remove(player.getUUID());
            return;
        }
        clientViewPreferences.put(player.getUUID(), preferences);
    }

    /**
     * Maps the inspection policy's decision to an interaction result: PASS lets vanilla handling
     * continue, CONSUME means the click was handled here.
     */
    public InteractionResult handleVillagerInteraction(
            ServerPlayer player,
            InteractionHand hand,
            Villager villager,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        return switch (VillagerInspectionPolicy.resolveServerSpecialAction(player, hand, villager, gameplayConfig)) {
            case NONE -> InteractionResult.PASS;
            case OPEN_INSPECTOR -> {
                packetSender.send(player, new S2COpenVillagerInspectorPayload(VillagerInspectionPolicy.targetFor(villager)));
                yield InteractionResult.CONSUME;
            }
            // A failed pickup falls back to PASS, so the player still gets the normal villager
            // interaction.
            case PICKUP -> pickUpVillager(player, villager) ? InteractionResult.CONSUME : InteractionResult.PASS;
        };
    }

    /**
     * Detrains a villager: the reset service decides from the detrain state and policy, then the
     * entity is changed only when the result is APPLIED.
     */
    public void handleRequestDetrain(
            ServerPlayer player,
            C2SRequestDetrainPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        var result = villagerResetService.applyDetrain(
                new DetrainRequest(
                        liveSnapshot.target(),
                        player.getUUID(),
                        currentGameTick(player.level().getServer()),
                        liveSnapshot.detrainState()
                ),
                DetrainPolicy.fromGameplay(gameplayConfig)
        );
        if (result.status() == DetrainStatus.APPLIED) {
            applyDetrain(liveSnapshot.villager(), result);
            // Manual reroll tracking is reset for the villager after a detrain, alongside the
            // entity changes made by `applyDetrain`.
            manualRerollService.reset(liveSnapshot.target().villagerUuid());
        }
        // A fresh snapshot is taken because detraining replaced profession, level, XP and offers
        // on the entity.
        syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
    }

    /**
     * Performs one manual reroll when the reroll service allows it; the live offers change only
     * after the service reports `applied`.
     */
    public void handleRequestManualReroll(
            ServerPlayer player,
            C2SRequestManualRerollPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        // Rerolls are blocked for villagers that have traded unless config allows rerolls after
        // trading.
        if (!canRerollLiveOffers(liveSnapshot.villager(), gameplayConfig)) {
            player.sendOverlayMessage(Component.literal(TRADED_VILLAGER_REROLL_BLOCKED_MESSAGE));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        var result = manualRerollService.attempt(
                ManualRerollRequest.create(
                        liveSnapshot.target(),
                        player.getUUID(),
                        liveSnapshot.professionId(),
                        liveSnapshot.highestUnlockedTier(),
                        currentGameTick(player.level().getServer()),
                        liveSnapshot.previewedOffers(),
                        gameplayConfig.trades().lockedTradeVisibilityAllowed()
                ),
                ManualRerollPolicy.fromGameplay(gameplayConfig)
        );
        if (result.applied()) {
            try {
                // The pre-reroll offers are considered as a nearest-match candidate first, so the
                // state being replaced can still be rolled back to.
                currentConditionTree(liveSnapshot.target().villagerUuid())
                        .ifPresent(conditionTree -> considerNearestMatchCandidate(liveSnapshot, conditionTree, gameplayConfig));
                // Replaces the villager's live offers and returns a snapshot of the new state used
                // for the sync.
                LiveVillagerSnapshot rerolledSnapshot = liveStateAdapter.rerollAndSnapshot(liveSnapshot.villager());
                player.sendOverlayMessage(Component.literal(result.message()));
                syncCurrentState(player, rerolledSnapshot, packetSender);
                return;
            } catch (RuntimeException exception) {
                VillagerOrdinance.LOGGER.warn(
                        "Failed to manually reroll live offers for villager {}",
                        liveSnapshot.target().villagerUuid(),
                        exception
                );
                player.sendOverlayMessage(Component.literal("Manual reroll failed on the server."));
                syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
                return;
            }
        }
        // Reached when the service refused the reroll; its message explains why, and the villager
        // is resynced unchanged.
        player.sendOverlayMessage(Component.literal(result.message()));
        syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
    }

    /**
     * Answers a locate query with nearby living villagers whose offers or profession match, sorted
     * nearest first.
     */
    public void handleLocateVillagersByEnchantment(
            ServerPlayer player,
            C2SLocateVillagersByEnchantmentPayload payload,
            ServerPacketSender packetSender
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(packetSender, "packetSender");

        // Disabled locate requests still get a reply, with the enabled flag false and no matches,
        // so the client can show the feature as off.
        if (!gameplayConfig().villagers().tradeLocateRequestsEnabled()) {
            packetSender.send(
                    player,
                    new S2CLocateVillagersByEnchantmentPayload(
                            payload.queryType(),
                            payload.queryId(),
                            payload.requestId(),
                            false,
                            List.of()
                    )
            );
            return;
        }

        // `tryParse` returns null for malformed ids, which `isValidLocateQuery` rejects; unknown
        // registry ids are rejected too and answered with enabled true and no matches.
        Identifier queryId = Identifier.tryParse(payload.queryId());
        if (!isValidLocateQuery(payload.queryType(), queryId)) {
            packetSender.send(
                    player,
                    new S2CLocateVillagersByEnchantmentPayload(
                            payload.queryType(),
                            payload.queryId(),
                            payload.requestId(),
                            true,
                            List.of()
                    )
            );
            return;
        }

        // The requested radius is clamped into 0..view distance in blocks; with a view distance of
        // 10 chunks, a request of 500 becomes 160 and a negative request becomes 0.
        double locateRadius = Math.max(0.0D, Math.min(payload.radius(), maxLocateRadius(player)));
        List<VillagerTarget> matchingVillagers = player.level().getEntitiesOfClass(
                        Villager.class,
                        player.getBoundingBox().inflate(locateRadius),
                        villager -> villager.isAlive() && villagerMatchesLocateQuery(villager, payload.queryType(), queryId)
                ).stream()
                .sorted((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)))
                .map(this::villagerTargetFor)
                .toList();

        packetSender.send(
                player,
                new S2CLocateVillagersByEnchantmentPayload(
                        payload.queryType(),
                        queryId.toString(),
                        payload.requestId(),
                        true,
                        matchingVillagers
                )
        );
    }

    /**
     * Builds the village trade browser list: every living villager within the clamped radius,
     * nearest first, leaving out villagers with no visible offers.
     */
    public void handleRequestVillageTradeBrowser(
            ServerPlayer player,
            C2SRequestVillageTradeBrowserPayload payload,
            ServerPacketSender packetSender
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(packetSender, "packetSender");

        int radius = clampVillageTradeBrowserRadius(payload.radius());
        int maxRadius = maxVillageTradeBrowserRadius();
        // A disabled browser still answers with the clamped radius and maximum, but with no
        // entries.
        if (VillagerOrdinanceConfigState.server().tradeBrowserDisabled()) {
            packetSender.send(
                    player,
                    new S2CVillageTradeBrowserStatePayload(
                            new VillageTradeBrowserState(payload.requestId(), radius, maxRadius, List.of())
                    )
            );
            return;
        }

        // `isRemoved` is checked along with `isAlive` so entities already discarded this tick are
        // skipped.
        List<VillageTradeBrowserEntry> entries = player.level().getEntitiesOfClass(
                        Villager.class,
                        player.getBoundingBox().inflate(radius),
                        villager -> villager.isAlive() && !villager.isRemoved()
                ).stream()
                .sorted((left, right) -> Double.compare(left.distanceToSqr(player), right.distanceToSqr(player)))
                .map(villager -> buildVillageTradeBrowserEntry(player, villager))
                .filter(entry -> !entry.visibleOffers().isEmpty())
                .toList();

        packetSender.send(
                player,
                new S2CVillageTradeBrowserStatePayload(
                        new VillageTradeBrowserState(payload.requestId(), radius, maxRadius, entries)
                )
        );
    }

    /**
     * Opens a villager's trade screen from the browser, either directly, through a stuck-villager
     * fallback, or by queueing a request that makes the villager walk to the player.
     */
    public void handleRequestOpenVillageTrade(
            ServerPlayer player,
            C2SRequestOpenVillageTradePayload payload,
            ServerPacketSender packetSender
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(payload, "payload");
        Objects.requireNonNull(packetSender, "packetSender");

        var serverConfig = VillagerOrdinanceConfigState.server();
        if (serverConfig.tradeBrowserDisabled()) {
            // Turning the browser off also drops any walk-to-player request this player had, and
            // stops the villager's navigation.
            cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
            player.sendOverlayMessage(Component.literal(VILLAGE_TRADE_BROWSER_DISABLED_MESSAGE));
            return;
        }

        LiveVillagerSnapshot liveSnapshot = requireLiveSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }

        Villager villager = liveSnapshot.villager();
        int radius = clampVillageTradeBrowserRadius(payload.radius());
        // A villager in another dimension, or beyond the radius the client asked with, cannot be
        // opened from the browser.
        if (villager.level() != player.level() || !villagerWithinVillageTradeRadius(player, villager, radius)) {
            player.sendOverlayMessage(Component.literal("That villager is no longer inside your village trade menu radius."));
            return;
        }

        // A player already in this villager's trade screen may reopen it; another player's session
        // blocks the request.
        Player tradingPlayer = villager.getTradingPlayer();
        if (tradingPlayer != null && tradingPlayer != player) {
            player.sendOverlayMessage(Component.literal("That villager is already trading with another player."));
            return;
        }

        if (liveSnapshot.visibleOffers().isEmpty()) {
            player.sendOverlayMessage(Component.literal("That villager has no visible trades to open right now."));
            return;
        }

        // With long-range trading off, the order is: normal interaction range opens at once, a
        // riding or stuck villager opens via fallback, and otherwise either a path probe runs
        // (pathfinding off) or the villager is queued to walk over (pathfinding on).
        if (serverConfig.longRangeTradingDisabled()) {
            if (villagerWithinTradeInteractionRange(player, villager)) {
                cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
                openVillageTrade(player, liveSnapshot, packetSender);
                return;
            }
            if (stuckLongRangeTradeEnabled(serverConfig) && villagerEligibleForStuckLongRangeTrade(villager)) {
                cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
                openVillageTrade(player, liveSnapshot, packetSender);
                return;
            }
            if (!serverConfig.longRangeTradingPathfindEnabled()) {
                // The server-side probe also counts a villager that cannot build a reachable path
                // to the player, so unreachable villagers can still be traded with when the stuck
                // fallback is on.
                if (stuckLongRangeTradeEnabled(serverConfig)
                        && villagerEligibleForServerSideStuckLongRangeTrade(player, villager)) {
                    cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
                    openVillageTrade(player, liveSnapshot, packetSender);
                    return;
                }
                cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
                player.sendOverlayMessage(Component.literal(LONG_RANGE_TRADING_DISABLED_MESSAGE));
                return;
            }
            // The request is then advanced each tick by `tickPendingVillageTradeRequests`, which
            // opens the trade once the villager is close enough.
            queuePendingVillageTradeRequest(player, liveSnapshot, radius, currentGameTick(player.level().getServer()));
            return;
        }

        // Long-range trading allowed: any villager that passed the radius check is opened
        // directly, after dropping any older pending request.
        cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
        openVillageTrade(player, liveSnapshot, packetSender);
    }

    /**
     * Cancels the player's pending walk-to-player request, if any, and stops the villager walking.
     */
    public void handleCancelVillageTradeRequest(ServerPlayer player) {
        Objects.requireNonNull(player, "player");
        cancelPendingVillageTradeRequest(player.level().getServer(), player.getUUID(), true);
    }

    /**
     * Restores or clears the stored nearest-match candidate for the villager and the submitted
     * condition profile.
     */
    public void handleRequestNearestMatchRollback(
            ServerPlayer player,
            C2SRequestNearestMatchRollbackPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        // The payload is stored before the enabled check and before compiling, so it becomes the
        // villager's current tree even when the rollback is refused.
        storedConditions.put(payload.villager().villagerUuid(), payload.conditionTree());
        if (!gameplayConfig.autoCycle().nearestMatchRollbacksEnabled()) {
            player.sendOverlayMessage(Component.literal("Nearest-match rollback is disabled on this server."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        ConditionNode conditionTree;
        try {
            conditionTree = conditionEvaluator.compile(payload.conditionTree());
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn(
                    "Rejected {} from {} because the rollback condition payload was invalid",
                    payload.packetId(),
                    player.getGameProfile().name(),
                    exception
            );
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        // Clearing skips the traded-villager check because it only drops stored data and does not
        // change offers.
        if (payload.clearRequested()) {
            boolean cleared = nearestMatchRollbackManager.clearCandidate(liveSnapshot.target().villagerUuid(), conditionTree);
            player.sendOverlayMessage(
                    Component.literal(cleared
                            ? "Cleared the stored nearest-match rollback."
                            : "No stored nearest-match rollback exists for this villager and profile.")
            );
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        if (!canRerollLiveOffers(liveSnapshot.villager(), gameplayConfig)) {
            player.sendOverlayMessage(Component.literal(TRADED_VILLAGER_ROLLBACK_BLOCKED_MESSAGE));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        // A candidate is usable only if it matched at least one field and `appliesTo` accepts the
        // current live snapshot.
        Optional<NearestMatchRollbackManager.NearestMatchCandidate> candidate = nearestMatchRollbackManager.candidateFor(
                        liveSnapshot.target().villagerUuid(),
                        conditionTree
                ).filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields)
                .filter(existingCandidate -> existingCandidate.appliesTo(liveSnapshot));
        if (candidate.isEmpty()) {
            player.sendOverlayMessage(Component.literal("No nearest-match rollback is stored for this villager and profile yet."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        try {
            // Writes the candidate's offers and preview deck back onto the villager and returns
            // the restored snapshot.
            LiveVillagerSnapshot restoredSnapshot = applyNearestMatchRollback(liveSnapshot, candidate.get());
            player.sendOverlayMessage(Component.literal("Rolled back to the best stored nearest match."));
            syncCurrentState(player, restoredSnapshot, packetSender);
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn("Failed to rollback villager {} to its nearest stored match", liveSnapshot.target().villagerUuid(), exception);
            player.sendOverlayMessage(Component.literal("Nearest-match rollback failed on the server."));
            syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
        }
    }

    /**
     * Picks up a villager through a packet; on success the entity has been discarded, so no state
     * is synced back.
     */
    public void handleRequestPickupVillager(
            ServerPlayer player,
            C2SRequestPickupVillagerPayload payload,
            ServerPacketSender packetSender
    ) {
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        if (pickUpVillager(player, liveSnapshot.villager())) {
            return;
        }
        syncCurrentState(player, liveSnapshot, packetSender);
    }

    /**
     * Moves every stack from the villager inventory into the player's inventory and reports the
     * counts; for example slots holding 16 wheat, nothing, and 5 bread report 2 stacks and 21
     * items.
     */
    public void handleRequestEmptyVillagerInventory(
            ServerPlayer player,
            C2SRequestEmptyVillagerInventoryPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        if (!gameplayConfig.villagers().emptyInventoryButtonEnabled()) {
            player.sendOverlayMessage(Component.literal("Empty villager inventory is disabled on this server."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        int movedStacks = 0;
        int movedItems = 0;
        // Slots are emptied without per-slot updates; `setChanged` is called once after the loop.
        for (int slot = 0; slot < liveSnapshot.villager().getInventory().getContainerSize(); slot++) {
            ItemStack stack = removeVillagerInventoryStack(liveSnapshot.villager(), slot);
            if (!stack.isEmpty()) {
                movedStacks++;
                movedItems += stack.getCount();
                // Placement goes through the vanilla `placeItemBackInInventory` call on the player
                // inventory.
                moveStackToPlayerInventory(player, stack);
            }
        }
        liveSnapshot.villager().getInventory().setChanged();
        // Pushes the player's changed inventory to their client right away.
        player.containerMenu.broadcastChanges();
        if (movedStacks == 0) {
            player.sendOverlayMessage(Component.literal("Villager inventory is already empty."));
        } else {
            player.sendOverlayMessage(Component.literal("Moved " + movedStacks + " stack(s) and " + movedItems + " item(s) out of the villager inventory."));
        }
        syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
    }

    /**
     * Moves one villager inventory slot into the player's inventory after checking the config
     * flag, the slot bounds and that the slot holds items.
     */
    public void handleRequestTakeVillagerInventoryStack(
            ServerPlayer player,
            C2SRequestTakeVillagerInventoryStackPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        if (!gameplayConfig.villagers().emptyInventoryButtonEnabled()) {
            player.sendOverlayMessage(Component.literal("Empty villager inventory is disabled on this server."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        // The slot index comes from the client, so it is checked against the live container size
        // before any access.
        if (payload.slotIndex() < 0 || payload.slotIndex() >= liveSnapshot.villager().getInventory().getContainerSize()) {
            player.sendOverlayMessage(Component.literal("That villager inventory slot is out of range."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        ItemStack removedStack = removeVillagerInventoryStack(liveSnapshot.villager(), payload.slotIndex());
        if (removedStack.isEmpty()) {
            player.sendOverlayMessage(Component.literal("That villager inventory slot is already empty."));
            syncCurrentState(player, liveSnapshot, packetSender);
            return;
        }
        // Count and name are read before the move because placing the stack into the player
        // inventory may empty it.
        int movedItems = removedStack.getCount();
        String itemName = removedStack.getHoverName().getString();
        moveStackToPlayerInventory(player, removedStack);
        liveSnapshot.villager().getInventory().setChanged();
        player.containerMenu.broadcastChanges();
        player.sendOverlayMessage(Component.literal("Removed " + movedItems + "x " + itemName + " from the villager inventory."));
        syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
    }

    /**
     * Runs a POI debug action: the service checks it against policy and current POI state, the
     * entity is changed only if `actionApplied`, and the service message is always shown.
     */
    public void handleRequestPoiAction(
            ServerPlayer player,
            C2SRequestPoiActionPayload payload,
            ServerPacketSender packetSender
    ) {
        var gameplayConfig = gameplayConfig();
        LiveVillagerSnapshot liveSnapshot = requireVillagerManagementSnapshot(player, payload.villager(), packetSender);
        if (liveSnapshot == null) {
            return;
        }
        var result = poiDebugService.applyAction(
                new PoiActionRequest(
                        currentGameTick(player.level().getServer()),
                        liveSnapshot.poiDebugSnapshot(),
                        payload.action()
                ),
                PoiDebugPolicy.fromGameplay(gameplayConfig)
        );
        if (result.actionApplied()) {
            applyPoiAction(liveSnapshot.villager(), payload.action());
        }
        player.sendOverlayMessage(Component.literal(result.message()));
        syncCurrentState(player, liveStateAdapter.snapshot(liveSnapshot.villager()), packetSender);
    }

    /**
     * Locate radius limit equals the server view distance in blocks, at least one chunk; 12 chunks
     * give 192 blocks.
     */
    private double maxLocateRadius(ServerPlayer player) {
        int viewDistanceChunks = Math.max(1, player.level().getServer().getPlayerList().getViewDistance());
        return viewDistanceChunks * 16.0D;
    }

    /**
     * A query is valid only when its id exists in the registry matching the query type; the switch
     * covers every query type.
     */
    private boolean isValidLocateQuery(VillagerLocateQueryType queryType, Identifier queryId) {
        if (queryId == null) {
            return false;
        }

        return switch (queryType) {
            case ENCHANTMENT -> Minecraft12111Compat.isRegisteredEnchantmentId(queryId);
            case ITEM, SELL_ITEM, FIRST_BUY_ITEM, SECOND_BUY_ITEM -> BuiltInRegistries.ITEM.containsKey(queryId);
            case PROFESSION -> BuiltInRegistries.VILLAGER_PROFESSION.containsKey(queryId);
        };
    }

    /**
     * Dispatches to the matcher for the query type; ITEM matches any of the three offer slots.
     */
    private boolean villagerMatchesLocateQuery(Villager villager, VillagerLocateQueryType queryType, Identifier queryId) {
        return switch (queryType) {
            case ENCHANTMENT -> villagerOffersEnchantment(villager, queryId);
            case ITEM -> villagerOffersAnyItem(villager, queryId);
            case SELL_ITEM -> villagerOffersSellItem(villager, queryId);
            case FIRST_BUY_ITEM -> villagerOffersFirstBuyItem(villager, queryId);
            case SECOND_BUY_ITEM -> villagerOffersSecondBuyItem(villager, queryId);
            case PROFESSION -> villagerHasProfession(villager, queryId);
        };
    }

    /**
     * Only the result stack of each offer is checked for the enchantment, so enchanted items on
     * the buy side never match.
     */
    private boolean villagerOffersEnchantment(Villager villager, Identifier enchantmentId) {
        for (MerchantOffer offer : villager.getOffers()) {
            ItemStack result = offer.getResult();
            if (Minecraft12111Compat.itemHasEnchantment(result, enchantmentId)) {
                return true;
            }
        }
        return false;
    }

    private boolean villagerOffersAnyItem(Villager villager, Identifier itemId) {
        return villagerOffersSellItem(villager, itemId)
                || villagerOffersFirstBuyItem(villager, itemId)
                || villagerOffersSecondBuyItem(villager, itemId);
    }

    /**
     * Matches the item id of each offer's result stack.
     */
    private boolean villagerOffersSellItem(Villager villager, Identifier itemId) {
        for (MerchantOffer offer : villager.getOffers()) {
            if (itemId.equals(BuiltInRegistries.ITEM.getKey(offer.getResult().getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the item id of each offer's first cost stack.
     */
    private boolean villagerOffersFirstBuyItem(Villager villager, Identifier itemId) {
        for (MerchantOffer offer : villager.getOffers()) {
            if (itemId.equals(BuiltInRegistries.ITEM.getKey(offer.getCostA().getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The second cost may be an empty stack, which is skipped so it never matches by the id of the
     * empty item.
     */
    private boolean villagerOffersSecondBuyItem(Villager villager, Identifier itemId) {
        for (MerchantOffer offer : villager.getOffers()) {
            ItemStack secondBuy = offer.getCostB();
            if (!secondBuy.isEmpty() && itemId.equals(BuiltInRegistries.ITEM.getKey(secondBuy.getItem()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the parsed id with the id the compat helper returns for the villager's profession
     * holder.
     */
    private boolean villagerHasProfession(Villager villager, Identifier professionId) {
        return professionId.equals(Minecraft12111Compat.professionId(villager.getVillagerData().profession()));
    }

    /**
     * Builds one browser row and the flags that tell the client which remote trade path applies to
     * this villager and viewer.
     */
    private VillageTradeBrowserEntry buildVillageTradeBrowserEntry(ServerPlayer viewer, Villager villager) {
        LiveVillagerSnapshot liveSnapshot = liveStateAdapter.snapshot(villager);
        var serverConfig = VillagerOrdinanceConfigState.server();
        boolean remoteTradingDisabled = serverConfig.longRangeTradingDisabled();
        // Walk-to-player is offered only when direct long-range trading is off and pathfinding is
        // enabled.
        boolean pathfindToPlayerEnabled = remoteTradingDisabled && serverConfig.longRangeTradingPathfindEnabled();
        // True when the stuck fallback is on and the villager is riding something or its
        // navigation is stuck right now, so the trade can open at once.
        boolean stuckLongRangeTradeAllowed = remoteTradingDisabled
                && serverConfig.longRangeTradingStuckFallbackEnabled()
                && villagerEligibleForStuckLongRangeTrade(villager);
        // Probe mode applies when the stuck fallback is on but neither pathfinding nor an
        // immediate stuck state applies; opening then triggers the server-side path check.
        boolean stuckLongRangeTradeProbeEnabled = remoteTradingDisabled
                && serverConfig.longRangeTradingStuckFallbackEnabled()
                && !pathfindToPlayerEnabled
                && !stuckLongRangeTradeAllowed;
        return new VillageTradeBrowserEntry(
                liveSnapshot.target(),
                villageTradeBrowserDisplayName(villager),
                villageTradeBrowserProfessionId(villager),
                Math.max(1, villager.getVillagerData().level()),
                (int) Math.round(Math.sqrt(villager.distanceToSqr(viewer))),
                villagerBusyForVillageTrade(viewer, villager),
                remoteTradingDisabled,
                pathfindToPlayerEnabled,
                stuckLongRangeTradeAllowed,
                stuckLongRangeTradeProbeEnabled,
                pathfindToPlayerEnabled && villagerEnRouteToViewer(viewer, villager.getUUID()),
                liveSnapshot.visibleOffers()
        );
    }

    /**
     * Name priority: custom name, then the translated profession name built from the profession
     * path, then the entity type's description for jobless villagers.
     */
    private String villageTradeBrowserDisplayName(Villager villager) {
        if (villager.hasCustomName()) {
            return villager.getDisplayName().getString();
        }
        var profession = villager.getVillagerData().profession();
        Identifier professionId = Minecraft12111Compat.professionId(profession);
        if (!profession.is(VillagerProfession.NONE) && professionId != null) {
            return Component.translatable("entity.minecraft.villager." + professionId.getPath()).getString();
        }
        return villager.getType().getDescription().getString();
    }

    /**
     * Falls back to "minecraft:none" when the compat helper returns no id for the profession.
     */
    private String villageTradeBrowserProfessionId(Villager villager) {
        Identifier professionId = Minecraft12111Compat.professionId(villager.getVillagerData().profession());
        return professionId == null ? "minecraft:none" : professionId.toString();
    }

    /**
     * Clamps into 8..max radius; with a config maximum of 64, a request of 100 becomes 64 and a
     * request of 4 becomes 8.
     */
    private int clampVillageTradeBrowserRadius(int radius) {
        return Math.max(MIN_VILLAGE_TRADE_BROWSER_RADIUS, Math.min(maxVillageTradeBrowserRadius(), radius));
    }

    /**
     * The config value is clamped into 8..256, so even a config of 0 yields 8 and 1000 yields 256.
     */
    private int maxVillageTradeBrowserRadius() {
        return Math.max(
                MIN_VILLAGE_TRADE_BROWSER_RADIUS,
                Math.min(MAX_VILLAGE_TRADE_BROWSER_RADIUS, VillagerOrdinanceConfigState.server().tradeBrowserMaxRangeBlocks())
        );
    }

    /**
     * Compares squared distances; the cast to double before multiplying keeps large radii from
     * overflowing int arithmetic.
     */
    private boolean villagerWithinVillageTradeRadius(ServerPlayer player, Villager villager, int radius) {
        double maxDistanceSq = (double) radius * radius;
        return villager.distanceToSqr(player) <= maxDistanceSq;
    }

    /**
     * Same-level check first, because the range check compares positions that are meaningless
     * across dimensions.
     */
    private boolean villagerWithinTradeInteractionRange(ServerPlayer player, Villager villager) {
        return player.level() == villager.level() && playerWithinNormalEntityInteractionRange(player, villager);
    }

    private boolean stuckLongRangeTradeEnabled(ServerConfigModel serverConfig) {
        return serverConfig.longRangeTradingDisabled() && serverConfig.longRangeTradingStuckFallbackEnabled();
    }

    /**
     * Pure form of the stuck rule: a villager riding a vehicle, or one whose navigation reports
     * stuck, qualifies.
     */
    static boolean villagerEligibleForStuckLongRangeTrade(boolean passenger, boolean hasVehicle, boolean navigationStuck) {
        return (passenger && hasVehicle) || navigationStuck;
    }

    private boolean villagerEligibleForStuckLongRangeTrade(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        return villagerEligibleForStuckLongRangeTrade(
                villager.isPassenger(),
                villager.getVehicle() != null,
                villager.getNavigation().isStuck()
        );
    }

    /**
     * Adds a path probe to the stuck rule: a null path or a path that cannot reach the player also
     * qualifies.
     */
    private boolean villagerEligibleForServerSideStuckLongRangeTrade(ServerPlayer player, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(villager, "villager");
        if (villagerEligibleForStuckLongRangeTrade(villager)) {
            return true;
        }
        // The path target accuracy of 1 accepts a path ending within one block of the player.
        Path path = villager.getNavigation().createPath(player, 1);
        return path == null || !path.canReach();
    }

    /**
     * Busy means trading with another player, or claimed by another player's pending request that
     * still points at this villager.
     */
    private boolean villagerBusyForVillageTrade(ServerPlayer viewer, Villager villager) {
        Player tradingPlayer = villager.getTradingPlayer();
        if (tradingPlayer != null && tradingPlayer != viewer) {
            return true;
        }
        UUID pendingOwner = pendingVillageTradeOwnersByVillager.get(villager.getUUID());
        if (pendingOwner == null || pendingOwner.equals(viewer.getUUID())) {
            return false;
        }
        // The reverse index is cross-checked against the owner's request so a stale owner entry
        // does not mark the villager busy.
        PendingVillageTradeRequest pendingRequest = pendingVillageTradeRequestsByPlayer.get(pendingOwner);
        return pendingRequest != null && pendingRequest.villager().villagerUuid().equals(villager.getUUID());
    }

    /**
     * True when this viewer's own pending request targets the villager, shown in the browser as en
     * route.
     */
    private boolean villagerEnRouteToViewer(ServerPlayer viewer, UUID villagerUuid) {
        PendingVillageTradeRequest pendingRequest = pendingVillageTradeRequestsByPlayer.get(viewer.getUUID());
        return pendingRequest != null && pendingRequest.villager().villagerUuid().equals(villagerUuid);
    }

    /**
     * Captures UUID, entity id, dimension and block position so the client can address and locate
     * the villager.
     */
    private VillagerTarget villagerTargetFor(Villager villager) {
        return new VillagerTarget(
                villager.getUUID(),
                villager.getId(),
                new VillagerTarget.WorldPosition(
                        villager.level().dimension().identifier().toString(),
                        villager.blockPosition().getX(),
                        villager.blockPosition().getY(),
                        villager.blockPosition().getZ()
                )
        );
    }

    /**
     * Restores a picked-up villager's saved runtime state after it is placed back into the world.
     */
    public void handlePickedVillagerPlaced(Villager villager, Optional<VillagerPersistentState> persistentState) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(persistentState, "persistentState");
        // Any state still held under this UUID is cleared first, so only the state carried by the
        // item remains.
        clearVillagerRuntimeState(villager.getUUID());
        // Restores locked trade cache, preview deck, stored condition tree and nearest-match
        // candidates, each only when present in the saved state.
        persistentState.ifPresent(state -> {
            lockedTradeCacheService.restorePersistentState(state);
            state.persistentPreviewDeck().ifPresent(previewDeck -> liveStateAdapter.restorePersistentPreview(villager.getUUID(), previewDeck));
            state.storedConditionTree().ifPresent(conditionTree -> storedConditions.put(villager.getUUID(), conditionTree));
            nearestMatchRollbackManager.restorePersistentCandidates(villager.getUUID(), state.nearestMatchCandidates());
        });
    }

    /**
     * Passes load to the nitwit hook runtime with the level's game time clamped to zero or more,
     * then lets the trade hook runtime process the villager.
     */
    public void handleVillagerLoad(Villager villager, NitwitPolicyHook hook, boolean newNitwitWouldAppear, boolean preventionAllowed) {
        villagerHookRuntime.handleVillagerLoad(
                Objects.requireNonNull(villager, "villager"),
                Objects.requireNonNull(hook, "hook"),
                newNitwitWouldAppear,
                preventionAllowed,
                Math.max(0L, villager.level().getGameTime())
        );
        villagerTradeHookRuntime.handleVillagerLoad(villager);
    }

    /**
     * Drops every remote trading reference to the unloading villager so no pending request or
     * merchant session points at a missing entity.
     */
    public void handleVillagerUnload(Villager villager) {
        Villager nonNullVillager = Objects.requireNonNull(villager, "villager");
        cancelPendingVillageTradeRequestForVillager(nonNullVillager.getUUID());
        RemoteMerchantValidityAccess.clearServerVillager(nonNullVillager.getUUID());
        villagerHookRuntime.handleVillagerUnload(nonNullVillager);
        villagerTradeHookRuntime.handleVillagerUnload(nonNullVillager);
        liveInfoBuilder.evict(nonNullVillager.getUUID());
    }

    /**
     * Rejects negative previous levels before asking the live state adapter to bring the stored
     * preview in line with the new level.
     */
    public void handleVillagerCareerLevelIncrease(Villager villager, int previousVillagerLevel) {
        Villager nonNullVillager = Objects.requireNonNull(villager, "villager");
        if (previousVillagerLevel < 0) {
            throw new IllegalArgumentException("previousVillagerLevel must be >= 0");
        }
        liveStateAdapter.synchronizeStoredPreviewAfterLevelUp(nonNullVillager, previousVillagerLevel);
    }

    /**
     * Forwards an executed trade to the trade hook runtime after null checks.
     */
    public void handleVillagerTradeExecuted(Villager villager, MerchantOffer offer) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(offer, "offer");
        villagerTradeHookRuntime.handleVillagerTradeExecuted(villager, offer);
    }

    public void handleWanderingTraderLoad(WanderingTrader wanderingTrader) {
        wanderingTraderSettlementRuntime.handleWanderingTraderLoad(Objects.requireNonNull(wanderingTrader, "wanderingTrader"));
    }

    /**
     * Forwards spawn attempts stamped with the server tick count; nothing is recorded if the level
     * has no server.
     */
    public void handleWanderingTraderSpawnAttempt(ServerLevel level, boolean successfulSpawn) {
        ServerLevel nonNullLevel = Objects.requireNonNull(level, "level");
        MinecraftServer server = nonNullLevel.getServer();
        if (server != null) {
            wanderingTraderVisitRuntime.handleWanderingTraderSpawnAttempt(
                    Math.max(0L, server.getTickCount()),
                    successfulSpawn
            );
        }
    }

    public void handleWanderingTraderUnload(WanderingTrader wanderingTrader) {
        wanderingTraderSettlementRuntime.handleWanderingTraderUnload(Objects.requireNonNull(wanderingTrader, "wanderingTrader"));
    }

    /**
     * Forces a villager killed by a zombie to convert to a zombie villager when the infection
     * policy requires it for the current difficulty, carrying over villager data, gossips, offers
     * and XP.
     */
    public Optional<ZombieVillager> handleVillagerFatalZombieAttack(Villager villager, Zombie zombie) {
        Villager nonNullVillager = Objects.requireNonNull(villager, "villager");
        Zombie nonNullZombie = Objects.requireNonNull(zombie, "zombie");
        // Only server levels can convert; on any other level the method returns empty and converts
        // nothing.
        if (!(nonNullVillager.level() instanceof ServerLevel serverLevel)) {
            return Optional.empty();
        }

        ZombieVillagerInfectionPolicy policy = ZombieVillagerInfectionPolicy.fromGameplay(gameplayConfig());
        if (!policy.shouldForceInfection(serverLevel.getDifficulty())) {
            return Optional.empty();
        }

        // Null means the conversion did not happen, and the villager stays.
        ZombieVillager zombieVillager = nonNullVillager.convertTo(
                EntityType.ZOMBIE_VILLAGER,
                ConversionParams.single(nonNullVillager, false, false),
                convertedZombie -> {
                });
        if (zombieVillager == null) {
            return Optional.empty();
        }
        // The new entity is finalized as a conversion spawn before data is copied onto it.
        zombieVillager.finalizeSpawn(
                serverLevel,
                serverLevel.getCurrentDifficultyAt(zombieVillager.blockPosition()),
                EntitySpawnReason.CONVERSION,
                new Zombie.ZombieGroupData(false, true)
        );
        zombieVillager.setVillagerData(nonNullVillager.getVillagerData());
        // Gossips and offers are copied so the zombie villager does not share mutable collections
        // with the old entity.
        zombieVillager.setGossips(nonNullVillager.getGossips().copy());
        zombieVillager.setTradeOffers(nonNullVillager.getOffers().copy());
        zombieVillager.setVillagerXp(nonNullVillager.getVillagerXp());
        // Runtime state under the old villager's UUID is dropped because that villager no longer
        // exists after conversion.
        clearVillagerRuntimeState(nonNullVillager.getUUID());
        // The infection sound plays at the zombie's position unless the zombie is silent.
        if (!nonNullZombie.isSilent()) {
            serverLevel.levelEvent(null, LevelEvent.SOUND_ZOMBIE_INFECTED, nonNullZombie.blockPosition(), 0);
        }
        return Optional.of(zombieVillager);
    }

    public void handleZombieVillagerLoad(ZombieVillager zombieVillager) {
        zombieVillagerHookRuntime.handleZombieVillagerLoad(Objects.requireNonNull(zombieVillager, "zombieVillager"));
    }

    public void handleZombieVillagerUnload(ZombieVillager zombieVillager) {
        zombieVillagerHookRuntime.handleZombieVillagerUnload(Objects.requireNonNull(zombieVillager, "zombieVillager"));
    }

    /**
     * Per-tick driver; the order is: prune stale preferences and merchant sessions, run hooks,
     * resync villagers changed by trade hooks, advance pending trade walks, run auto-cycle
     * sessions, hold inspected villagers, and write persistent state.
     */
    public void tick(MinecraftServer server, ServerPacketSender packetSender) {
        GameplayConfigModel gameplayConfig = gameplayConfig();
        long gameTick = currentGameTick(server);
        pruneClientViewPreferences(server, gameTick);
        pruneRemoteMerchantValiditySessions(server);
        villagerHookRuntime.tick(currentGameTick(server));
        wanderingTraderVisitRuntime.tick(server);
        wanderingTraderSettlementRuntime.tick();
        zombieVillagerHookRuntime.tick();
        // Villagers returned by the trade hook runtime are resynced only to a server player
        // currently trading with them.
        for (Villager changedVillager : villagerTradeHookRuntime.tick(currentGameTick(server))) {
            if (changedVillager.getTradingPlayer() instanceof ServerPlayer tradingPlayer) {
                syncCurrentState(tradingPlayer, liveStateAdapter.snapshot(changedVillager), packetSender);
            }
        }
        tickPendingVillageTradeRequests(server, packetSender);
        for (CycleSession session : cycleSessionManager.activeSessions()) {
            // The owner may be offline (null); the session still ticks and the context marks the
            // owner as disconnected.
            ServerPlayer owner = server.getPlayerList().getPlayer(session.playerUuid());
            SnapshotFallback snapshotFallback = currentOrFallbackSnapshot(server, session.villager(), owner);
            // Serialized once per session per tick and passed to the key-taking overloads below,
            // so the tree is not serialized again for every candidate check.
            String conditionTreeKey = ConditionTreeCodec.serialize(session.conditionTree());
            // The first tick decides whether a reroll is due; it is evaluated against the snapshot
            // taken before any reroll this tick.
            CycleResult result = cycleSessionManager.tick(
                    cycleTickContext(snapshotFallback, owner, gameTick),
                    snapshotFallback.tradeViewState()
            );
            boolean reevaluatedAfterReroll = false;
            boolean nearestMatchImprovedThisTick = false;
            int rerollsAppliedThisTick = 0;
            long rerollBurstStartedNanos = System.nanoTime();
            LiveVillagerSnapshot currentLiveSnapshot = snapshotFallback.liveSnapshot().orElse(null);
            // Rerolls repeat while the latest result asks for another, a live villager exists, and
            // the same-tick budget allows it.
            while (result.rerollRequested()
                    && currentLiveSnapshot != null
                    && canApplyAnotherSameTickReroll(server, session, rerollsAppliedThisTick, rerollBurstStartedNanos)) {
                // Checked on every pass because a trade may have happened since the session
                // started.
                if (!canRerollLiveOffers(currentLiveSnapshot.villager(), gameplayConfig)) {
                    result = stopAutoCycleForTradedVillager(currentLiveSnapshot, gameplayConfig, gameTick);
                    if (owner != null) {
                        owner.sendOverlayMessage(Component.literal(AUTO_CYCLE_TRADED_VILLAGER_STOP_MESSAGE));
                    }
                    break;
                }
                try {
                    // Preview depth is limited to the tier the condition tree needs, starting from
                    // the villager's highest unlocked tier.
                    LiveVillagerSnapshot rerolledSnapshot = liveStateAdapter.rerollAndSnapshot(
                            currentLiveSnapshot.villager(),
                            requiredMaxPreviewTier(session.conditionTree(), currentLiveSnapshot.highestUnlockedTier())
                    );
                    // Each rerolled state is scored as a nearest-match candidate; the OR keeps the
                    // flag true once any reroll in the burst improved it.
                    nearestMatchImprovedThisTick |= considerNearestMatchCandidate(
                            rerolledSnapshot,
                            session.conditionTree(),
                            conditionTreeKey,
                            gameplayConfig
                    );
                    rerollsAppliedThisTick++;
                    currentLiveSnapshot = rerolledSnapshot;
                    // The session is re-ticked against the new offers so a match or limit stop is
                    // seen within the same burst.
                    result = cycleSessionManager.tick(
                            cycleTickContext(rerolledSnapshot, owner, gameTick),
                            snapshotFallback.tradeViewState()
                    );
                    reevaluatedAfterReroll = true;
                } catch (RuntimeException exception) {
                    VillagerOrdinance.LOGGER.warn(
                            "Failed to regenerate live offers for villager {} during auto-cycle",
                            session.villager().villagerUuid(),
                            exception
                    );
                    // Regeneration failure ends the burst; the last good snapshot is still used
                    // for the state sent below.
                    break;
                }
            }
            // Identity comparison: the fallback is rebuilt only when at least one reroll replaced
            // the snapshot.
            if (currentLiveSnapshot != null && snapshotFallback.liveSnapshot().orElse(null) != currentLiveSnapshot) {
                snapshotFallback = snapshotFallback(currentLiveSnapshot, owner, gameplayConfig);
            }
            // A stopped session is handled as in `handleStopAutoCycle`: complete the full preview,
            // then promote a full match or try the nearest-match rollback.
            if (result.status() == CycleResultStatus.STOPPED) {
                snapshotFallback = maybeCompleteFullPreviewOnStop(snapshotFallback, owner, gameplayConfig);
                if (isFullProfileMatchStop(result.cycleViewState().lastStop().reason())) {
                    snapshotFallback = promoteFullMatchAsNearestCandidate(
                            snapshotFallback,
                            session.conditionTree(),
                            conditionTreeKey,
                            gameplayConfig,
                            owner
                    );
                } else {
                    snapshotFallback = maybeRollbackToNearestMatch(
                            snapshotFallback,
                            session.conditionTree(),
                            conditionTreeKey,
                            gameplayConfig,
                            result.cycleViewState().lastStop(),
                            owner
                    ).orElse(snapshotFallback);
                }
            } else {
                // A running session may show the nearest-match trades instead of the live ones
                // when config enables updating them while cycling.
                snapshotFallback = maybeProjectNearestMatchTradeViewDuringAutoCycle(
                        snapshotFallback,
                        session.conditionTree(),
                        conditionTreeKey,
                        gameplayConfig,
                        owner
                );
            }
            if (owner != null) {
                // After rerolls the latest result is shown; if a reroll was requested but none
                // ran, the manager's current state is shown instead of the stale first result.
                CycleViewState cycleViewState = reevaluatedAfterReroll
                        ? result.cycleViewState()
                        : result.rerollRequested()
                        ? currentCycleViewState(snapshotFallback.target(), snapshotFallback.tradeViewState())
                        : result.cycleViewState();
                sendState(
                        owner,
                        snapshotFallback.tradeViewState(),
                        cycleViewState,
                        snapshotFallback.poiDebugState(),
                        snapshotFallback.villagerInfoState(),
                        snapshotFallback.liveSnapshot(),
                        result.stopStateChanged(),
                        nearestMatchImprovedThisTick,
                        packetSender
                );
            }
        }
        // Runs after session processing, so inspector holding sees the villagers in their state
        // after this tick's rerolls.
        freezeInspectedVillagers(server, gameTick);
        // Writes the runtime state into saved data on every tick.
        syncPersistentState(server);
    }

    /**
     * Restores service state and fills `storedConditions` from the saved data attached to the
     * server.
     */
    public void loadPersistentState(MinecraftServer server) {
        persistenceService.restoreAfterLoad(VillagerPersistentSavedData.get(server).states(), storedConditions);
    }

    /**
     * Syncs runtime state into saved data before asking the compat helper to save the overworld's
     * data.
     */
    public void savePersistentState(MinecraftServer server) {
        syncPersistentState(server);
        Minecraft12111Compat.saveOverworldData(server);
    }

    /**
     * Empties every map and service so no villager or player state carries over.
     */
    public void clear() {
        storedConditions.clear();
        clientViewPreferences.clear();
        pendingVillageTradeRequestsByPlayer.clear();
        pendingVillageTradeOwnersByVillager.clear();
        manualRerollService.clear();
        cycleSessionManager.clear();
        lockedTradeCacheService.clear();
        infiniteTradesService.clear();
        forcedRestockService.clear();
        liveStateAdapter.clear();
        liveInfoBuilder.clear();
        villagerHookRuntime.clear();
        wanderingTraderVisitRuntime.clear();
        wanderingTraderSettlementRuntime.clear();
        zombieVillagerHookRuntime.clear();
        villagerTradeHookRuntime.clear();
        nearestMatchRollbackManager.clear();
    }

    /**
     * Operator precedence groups the last two terms, so an entry is removed when the player is
     * gone or disconnected, or when inspection is active and the heartbeat is stale; with a last
     * update at tick 100, tick 141 removes it and tick 140 keeps it.
     */
    private void pruneClientViewPreferences(MinecraftServer server, long gameTick) {
        clientViewPreferences.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            return player == null
                    || player.hasDisconnected()
                    || entry.getValue().inspectionActive()
                    && gameTick - entry.getValue().lastUpdateTick() > INSPECTOR_HEARTBEAT_TIMEOUT_TICKS;
        });
    }

    /**
     * Holds each inspected villager near its viewer; the heartbeat check is repeated so only fresh
     * inspections apply.
     */
    private void freezeInspectedVillagers(MinecraftServer server, long gameTick) {
        for (Map.Entry<UUID, ClientViewPreferences> entry : clientViewPreferences.entrySet()) {
            ClientViewPreferences preferences = entry.getValue();
            if (!preferences.inspectionActive()
                    || gameTick - preferences.lastUpdateTick() > INSPECTOR_HEARTBEAT_TIMEOUT_TICKS) {
                continue;
            }
            ServerPlayer viewer = server.getPlayerList().getPlayer(entry.getKey());
            if (viewer == null || viewer.hasDisconnected()) {
                continue;
            }
            liveStateAdapter.resolve(server, preferences.villager())
                    .map(LiveVillagerSnapshot::villager)
                    .ifPresent(villager -> holdVillagerNearInspector(villager, viewer));
        }
    }

    /**
     * Turns the villager to face the viewer; out of interaction range it walks over, in range it
     * stops and loses horizontal velocity while vertical velocity is kept.
     */
    private void holdVillagerNearInspector(Villager villager, ServerPlayer viewer) {
        villager.getLookControl().setLookAt(viewer, 30.0F, villager.getMaxHeadXRot());
        if (!villagerWithinTradeInteractionRange(viewer, villager)) {
            villager.getNavigation().moveTo(viewer, VILLAGE_TRADE_PATH_SPEED);
            return;
        }
        villager.getNavigation().stop();
        villager.setDeltaMovement(0.0D, villager.getDeltaMovement().y(), 0.0D);
    }

    /**
     * Returns null after logging and sending the fallback state for a villager that could not be
     * resolved, so callers only need to return.
     */
    private LiveVillagerSnapshot requireLiveSnapshot(
            ServerPlayer player,
            VillagerTarget target,
            ServerPacketSender packetSender
    ) {
        Optional<LiveVillagerSnapshot> liveSnapshot = liveStateAdapter.resolve(player.level().getServer(), target);
        if (liveSnapshot.isPresent()) {
            return liveSnapshot.get();
        }
        VillagerOrdinance.LOGGER.warn(
                "Could not resolve villager {} for {} in {}",
                target.villagerUuid(),
                player.getGameProfile().name(),
                target.worldPosition().dimensionId()
        );
        syncMissingVillager(player, target, packetSender);
        return null;
    }

    /**
     * Adds the interaction range check; an out-of-range player gets a message and a state resync,
     * and null is returned.
     */
    private LiveVillagerSnapshot requireVillagerManagementSnapshot(
            ServerPlayer player,
            VillagerTarget target,
            ServerPacketSender packetSender
    ) {
        LiveVillagerSnapshot liveSnapshot = requireLiveSnapshot(player, target, packetSender);
        if (liveSnapshot == null) {
            return null;
        }
        if (villagerManagementActionEnabled(player, liveSnapshot.villager())) {
            return liveSnapshot;
        }
        player.sendOverlayMessage(Component.literal(VILLAGER_MANAGEMENT_RANGE_MESSAGE));
        syncCurrentState(player, liveSnapshot, packetSender);
        return null;
    }

    /**
     * Builds display state from the live villager when it resolves; otherwise from the locked
     * trade cache, or from defaults (unknown profession, tier 0, no offers) when there is no cache
     * entry.
     */
    private SnapshotFallback currentOrFallbackSnapshot(
            MinecraftServer server,
            VillagerTarget target,
            ServerPlayer viewer
    ) {
        var gameplayConfig = gameplayConfig();
        Optional<LiveVillagerSnapshot> liveSnapshot = liveStateAdapter.resolve(server, target);
        if (liveSnapshot.isPresent()) {
            LiveVillagerSnapshot live = liveSnapshot.get();
            ActionAvailability actionAvailability = actionAvailability(viewer, live.villager(), gameplayConfig);
            return new SnapshotFallback(
                    live.target(),
                    live.professionId(),
                    live.highestUnlockedTier(),
                    live.previewedOffers(),
                    tradeViewStateFor(live, actionAvailability, gameplayConfig),
                    poiDebugStateFor(live, viewer, gameplayConfig, actionAvailability.managementEnabled()),
                    villagerInfoStateFor(live, viewer, gameplayConfig, actionAvailability),
                    liveSnapshot
            );
        }

        Optional<LockedTradeCache> lockedTradeCache = lockedTradeCacheService.cacheFor(target.villagerUuid());
        String professionId = lockedTradeCache.map(LockedTradeCache::professionId).orElse(UNKNOWN_PROFESSION_ID);
        int highestUnlockedTier = lockedTradeCache.map(LockedTradeCache::highestUnlockedTier).orElse(0);
        List<OfferSnapshot> previewedOffers = lockedTradeCache.map(LockedTradeCache::previewedOffers).orElseGet(List::of);
        // Without a live villager, management and pickup are always off in the trade view.
        TradeViewState tradeViewState = tradeViewSyncService.buildTradeViewState(
                target,
                lockedTradeCache.map(LockedTradeCache::visibleOffers).orElseGet(List::of),
                gameplayConfig.trades().lockedTradeVisibilityAllowed(),
                false,
                false,
                lockedTradeCache
        );
        // A null viewer, such as an offline session owner, gets hidden preferences, so only the
        // hidden POI and empty info states are built.
        ClientViewPreferences preferences = viewer == null
                ? ClientViewPreferences.hidden(target)
                : viewPreferencesFor(viewer, target);
        PoiDebugState poiDebugState = preferences.poiVisible()
                ? unavailablePoiDebugState(target)
                : hiddenPoiDebugState(target);
        VillagerInfoState villagerInfoState = preferences.infoVisible()
                ? VillagerInfoState.unavailable(target, "Villager is unavailable.")
                : VillagerInfoState.empty(target);
        return new SnapshotFallback(
                target,
                professionId,
                highestUnlockedTier,
                previewedOffers,
                tradeViewState,
                poiDebugState,
                villagerInfoState,
                Optional.empty()
        );
    }

    /**
     * Rebuilds every view state for a given live snapshot and viewer, used whenever a reroll,
     * preview completion or rollback replaced the snapshot.
     */
    private SnapshotFallback snapshotFallback(
            LiveVillagerSnapshot liveSnapshot,
            ServerPlayer viewer,
            GameplayConfigModel gameplayConfig
    ) {
        ActionAvailability actionAvailability = actionAvailability(viewer, liveSnapshot.villager(), gameplayConfig);
        PoiDebugState poiDebugState = poiDebugStateFor(
                liveSnapshot,
                viewer,
                gameplayConfig,
                actionAvailability.managementEnabled()
        );
        VillagerInfoState villagerInfoState = villagerInfoStateFor(
                liveSnapshot,
                viewer,
                gameplayConfig,
                actionAvailability
        );
        return new SnapshotFallback(
                liveSnapshot.target(),
                liveSnapshot.professionId(),
                liveSnapshot.highestUnlockedTier(),
                liveSnapshot.previewedOffers(),
                tradeViewStateFor(liveSnapshot, actionAvailability, gameplayConfig),
                poiDebugState,
                villagerInfoState,
                Optional.of(liveSnapshot)
        );
    }

    /**
     * Sends the full current state for a live villager without a stop reason and without forcing a
     * deferred trade view.
     */
    private void syncCurrentState(ServerPlayer player, LiveVillagerSnapshot liveSnapshot, ServerPacketSender packetSender) {
        var gameplayConfig = gameplayConfig();
        ActionAvailability actionAvailability = actionAvailability(player, liveSnapshot.villager(), gameplayConfig);
        TradeViewState tradeViewState = tradeViewStateFor(liveSnapshot, actionAvailability, gameplayConfig);
        CycleViewState cycleViewState = currentCycleViewState(liveSnapshot.target(), tradeViewState);
        PoiDebugState poiDebugState = poiDebugStateFor(
                liveSnapshot,
                player,
                gameplayConfig,
                actionAvailability.managementEnabled()
        );
        VillagerInfoState villagerInfoState = villagerInfoStateFor(
                liveSnapshot,
                player,
                gameplayConfig,
                actionAvailability
        );
        sendState(
                player,
                tradeViewState,
                cycleViewState,
                poiDebugState,
                villagerInfoState,
                Optional.of(liveSnapshot),
                false,
                false,
                packetSender
        );
    }

    /**
     * Sends fallback state for a villager that could not be resolved, with cycle state from the
     * manager's active or last known session.
     */
    private void syncMissingVillager(ServerPlayer player, VillagerTarget target, ServerPacketSender packetSender) {
        SnapshotFallback snapshotFallback = currentOrFallbackSnapshot(player.level().getServer(), target, player);
        sendState(
                player,
                snapshotFallback.tradeViewState(),
                currentCycleViewState(snapshotFallback.target(), snapshotFallback.tradeViewState()),
                snapshotFallback.poiDebugState(),
                snapshotFallback.villagerInfoState(),
                snapshotFallback.liveSnapshot(),
                false,
                false,
                packetSender
        );
    }

    /**
     * Builds POI debug state only for a viewer whose preferences show POI for this villager;
     * without management range the action list is replaced with an empty one.
     */
    private PoiDebugState poiDebugStateFor(
            LiveVillagerSnapshot liveSnapshot,
            ServerPlayer viewer,
            GameplayConfigModel gameplayConfig,
            boolean managementActionEnabled
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (viewer != null && viewPreferencesFor(viewer, liveSnapshot.target()).poiVisible()) {
            PoiDebugState state = poiDebugService.buildState(
                    liveSnapshot.poiDebugSnapshot(),
                    PoiDebugPolicy.fromGameplay(gameplayConfig)
            );
            if (managementActionEnabled) {
                return state;
            }
            return new PoiDebugState(
                    state.villager(),
                    state.hasValidJobSite(),
                    state.workstationMatchesProfession(),
                    state.workstationOwnerDescription(),
                    state.linkedBedDescription(),
                    state.restockFailureReason(),
                    state.professionDebugText(),
                    List.of()
            );
        }
        return hiddenPoiDebugState(liveSnapshot.target());
    }

    /**
     * Builds live villager info only for a viewer with the info panel open for this villager;
     * otherwise an empty info state.
     */
    private VillagerInfoState villagerInfoStateFor(
            LiveVillagerSnapshot liveSnapshot,
            ServerPlayer viewer,
            GameplayConfigModel gameplayConfig,
            ActionAvailability actionAvailability
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (viewer != null && viewPreferencesFor(viewer, liveSnapshot.target()).infoVisible()) {
            return liveInfoBuilder.build(
                    liveSnapshot.villager(),
                    liveSnapshot.target(),
                    viewer,
                    actionAvailability.emptyInventoryEnabled(),
                    actionAvailability.pickupEnabled()
            );
        }
        return VillagerInfoState.empty(liveSnapshot.target());
    }

    /**
     * A player has one preference record, so it applies only when its villager UUID equals the
     * target's; any other villager gets hidden preferences.
     */
    private ClientViewPreferences viewPreferencesFor(ServerPlayer player, VillagerTarget target) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(target, "target");
        ClientViewPreferences preferences = clientViewPreferences.get(player.getUUID());
        if (preferences != null && preferences.matches(target)) {
            return preferences;
        }
        return ClientViewPreferences.hidden(target);
    }

    /**
     * Placeholder sent when the POI panel is closed; no actions are offered.
     */
    private PoiDebugState hiddenPoiDebugState(VillagerTarget target) {
        return new PoiDebugState(
                target,
                false,
                false,
                "POI debug hidden.",
                "POI debug hidden.",
                "POI debug hidden.",
                "POI debug hidden.",
                List.of()
        );
    }

    /**
     * Placeholder sent when the POI panel is open but the villager is not loaded.
     */
    private PoiDebugState unavailablePoiDebugState(VillagerTarget target) {
        return new PoiDebugState(
                target,
                false,
                false,
                "Villager is unavailable.",
                "Villager is unavailable.",
                "Villager is unavailable for POI inspection.",
                "Villager is unavailable.",
                List.of()
        );
    }

    /**
     * A null viewer makes management and pickup false in the resulting trade view.
     */
    private TradeViewState tradeViewStateFor(LiveVillagerSnapshot liveSnapshot) {
        return tradeViewStateFor(liveSnapshot, actionAvailability(null, liveSnapshot.villager(), gameplayConfig()), gameplayConfig());
    }

    private TradeViewState tradeViewStateFor(LiveVillagerSnapshot liveSnapshot, GameplayConfigModel gameplayConfig) {
        return tradeViewStateFor(liveSnapshot, actionAvailability(null, liveSnapshot.villager(), gameplayConfig), gameplayConfig);
    }

    /**
     * Builds the trade view from the live visible offers and the shared locked trade cache, with
     * this viewer's action flags.
     */
    private TradeViewState tradeViewStateFor(
            LiveVillagerSnapshot liveSnapshot,
            ActionAvailability actionAvailability,
            GameplayConfigModel gameplayConfig
    ) {
        return tradeViewSyncService.buildTradeViewState(
                liveSnapshot.target(),
                liveSnapshot.visibleOffers(),
                gameplayConfig.trades().lockedTradeVisibilityAllowed(),
                actionAvailability.managementEnabled(),
                actionAvailability.pickupEnabled(),
                lockedTradeCacheService
        );
    }

    /**
     * Keeps the offers and counts of an existing trade view and replaces only the management and
     * pickup flags.
     */
    private TradeViewState withActionAvailability(TradeViewState tradeViewState, ActionAvailability actionAvailability) {
        Objects.requireNonNull(tradeViewState, "tradeViewState");
        Objects.requireNonNull(actionAvailability, "actionAvailability");
        return new TradeViewState(
                tradeViewState.villager(),
                tradeViewState.offers(),
                tradeViewState.unlockedOfferCount(),
                tradeViewState.lockedTradeVisibilityAllowed(),
                actionAvailability.managementEnabled(),
                actionAvailability.pickupEnabled()
        );
    }

    /**
     * Prefers the active session, then the last known state; otherwise an idle default whose max
     * rerolls slot is max(1, unlocked offer count), so 0 unlocked offers give 1.
     */
    private CycleViewState currentCycleViewState(VillagerTarget villager, TradeViewState tradeViewState) {
        return cycleSessionManager.activeSessionFor(villager.villagerUuid())
                .map(CycleSession::toViewState)
                .or(() -> cycleSessionManager.lastKnownStateFor(villager.villagerUuid()))
                .orElseGet(() -> new CycleViewState(
                        villager,
                        false,
                        0,
                        0L,
                        0,
                        false,
                        0,
                        Math.max(1, tradeViewState.unlockedOfferCount()),
                        20L,
                        CycleViewState.CycleStatus.IDLE,
                        false,
                        null,
                        CycleViewState.NearestMatchProgress.empty(false)
                ));
    }

    /**
     * Convenience form without a live snapshot and without forced trade view sync.
     */
    private void sendState(
            ServerPlayer player,
            TradeViewState tradeViewState,
            CycleViewState cycleViewState,
            PoiDebugState poiDebugState,
            VillagerInfoState villagerInfoState,
            boolean sendStopReason,
            ServerPacketSender packetSender
    ) {
        sendState(
                player,
                tradeViewState,
                cycleViewState,
                poiDebugState,
                villagerInfoState,
                Optional.empty(),
                sendStopReason,
                false,
                packetSender
        );
    }

    /**
     * Central send path: sanitizes locked offer visibility, works out deferral, adds nearest-match
     * progress, then sends trade view (unless deferred), cycle state, POI and info (when their
     * panels are open), and the stop reason when asked.
     */
    private void sendState(
            ServerPlayer player,
            TradeViewState tradeViewState,
            CycleViewState cycleViewState,
            PoiDebugState poiDebugState,
            VillagerInfoState villagerInfoState,
            Optional<LiveVillagerSnapshot> liveSnapshot,
            boolean sendStopReason,
            boolean forceTradeViewSync,
            ServerPacketSender packetSender
    ) {
        TradeViewState sanitizedTradeViewState = tradeViewState.sanitizeLockedOfferVisibility();
        // Trade view sync is deferred only while a session is active and config syncs trade views
        // only on stop.
        boolean tradeViewSyncDeferred = cycleViewState.active()
                && gameplayConfig().autoCycle().syncTradeViewOnlyOnStop();
        // Nearest-match progress uses the given snapshot, or resolves the live villager when none
        // was passed.
        CycleViewState enrichedCycleViewState = withNearestMatchProgress(
                withTradeViewSyncDeferred(cycleViewState, tradeViewSyncDeferred),
                liveSnapshot.isPresent()
                        ? liveSnapshot
                        : liveStateAdapter.resolve(player.level().getServer(), cycleViewState.villager()),
                gameplayConfig()
        );
        // Cycle state is sanitized with the trade view's locked visibility flag so both packets
        // agree on what locked data is shown.
        CycleViewState sanitizedCycleViewState = enrichedCycleViewState.sanitizeLockedOfferVisibility(
                sanitizedTradeViewState.lockedTradeVisibilityAllowed()
        );
        ClientViewPreferences preferences = viewPreferencesFor(player, cycleViewState.villager());
        if (forceTradeViewSync || !tradeViewSyncDeferred) {
            packetSender.send(player, new S2CTradeViewStatePayload(sanitizedTradeViewState));
        }
        packetSender.send(player, new S2CCycleStatePayload(sanitizedCycleViewState));
        if (preferences.poiVisible()) {
            packetSender.send(player, new S2CPoiDebugStatePayload(poiDebugState));
        }
        if (preferences.infoVisible()) {
            packetSender.send(player, new S2CVillagerInfoStatePayload(villagerInfoState));
        }
        // A stop reason is sent only when requested and the sanitized cycle state holds a recorded
        // stop.
        if (sendStopReason && sanitizedCycleViewState.lastStop() != null) {
            packetSender.send(player, new S2CStopReasonPayload(sanitizedCycleViewState.villager(), sanitizedCycleViewState.lastStop()));
        }
    }

    /**
     * Resets the entity to jobless: releases and forgets the job site, sets profession NONE with
     * the level and XP from the reset result, removes all offers, and restores baby or adult age.
     */
    private void applyDetrain(Villager villager, DetrainResult result) {
        villager.releasePoi(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
        villager.setVillagerData(
                villager.getVillagerData()
                        .withProfession(Minecraft12111Compat.villagerProfessionHolder(VillagerProfession.NONE))
                        .withLevel(result.villagerState().professionLevel())
        );
        villager.setVillagerXp(result.villagerState().tradeProgress().tradeXp());
        villager.setOffers(new MerchantOffers());
        // Non-adult results turn the villager back into a baby; adult results set age 0.
        if (!result.villagerState().adult()) {
            villager.setBaby(true);
        } else {
            villager.setAge(0);
        }
        // The brain is refreshed last so it is rebuilt from the new profession and cleared job
        // memories.
        villager.refreshBrain(serverLevel(villager));
    }

    /**
     * Applies an approved POI action to the entity, then refreshes the brain so changed memories
     * take effect.
     */
    private void applyPoiAction(Villager villager, PoiDebugState.PoiAction action) {
        ServerLevel level = serverLevel(villager);
        switch (action) {
            case FORCE_UNLINK_WORKSTATION -> {
                villager.releasePoi(MemoryModuleType.JOB_SITE);
                villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
                villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
                villager.getBrain().eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
            }
            case FORCE_RESCAN -> {
                // A rescan validates POI data around the villager's position and around its
                // remembered job site, if any.
                level.getPoiManager().ensureLoadedAndValid(level, villager.blockPosition(), 1);
                villager.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                        .ifPresent(globalPos -> level.getPoiManager().ensureLoadedAndValid(level, globalPos.pos(), 1));
            }
            case REEVALUATE_POI -> {
                villager.getBrain().getMemory(MemoryModuleType.JOB_SITE)
                        .ifPresent(globalPos -> level.getPoiManager().ensureLoadedAndValid(level, globalPos.pos(), 1));
                villager.getBrain().getMemory(MemoryModuleType.HOME)
                        .ifPresent(home -> level.getPoiManager().ensureLoadedAndValid(level, home.pos(), 1));
            }
            // Forgetting the home bed also wakes the villager so it is not left sleeping in a bed
            // it no longer owns.
            case FORCE_UNLINK_BED -> {
                villager.getBrain().eraseMemory(MemoryModuleType.HOME);
                villager.stopSleeping();
            }
            default -> {
            }
        }
        villager.refreshBrain(level);
    }

    /**
     * Drops every piece of per-villager runtime state, including pending trades, merchant
     * validity, stored conditions, sessions, caches, preview, info and rollback candidates.
     */
    private void clearVillagerRuntimeState(UUID villagerUuid) {
        cancelPendingVillageTradeRequestForVillager(villagerUuid);
        RemoteMerchantValidityAccess.clearServerVillager(villagerUuid);
        storedConditions.remove(villagerUuid);
        manualRerollService.reset(villagerUuid);
        cycleSessionManager.reset(villagerUuid);
        lockedTradeCacheService.invalidate(villagerUuid, LockedTradeCacheInvalidationReason.ABNORMAL_VILLAGER_STATE);
        infiniteTradesService.resetVillager(villagerUuid);
        forcedRestockService.reset(villagerUuid);
        liveStateAdapter.clearPersistentPreview(villagerUuid);
        liveInfoBuilder.evict(villagerUuid);
        nearestMatchRollbackManager.clear(villagerUuid);
    }

    /**
     * Opens the merchant screen for a possibly distant villager and registers the session with
     * `RemoteMerchantValidityAccess`, so the container id can be matched when the session is later
     * checked and pruned.
     */
    private void openVillageTrade(
            ServerPlayer player,
            LiveVillagerSnapshot liveSnapshot,
            ServerPacketSender packetSender
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(packetSender, "packetSender");
        VillagerTarget target = liveSnapshot.target();
        Villager villager = liveSnapshot.villager();
        // Any other open container is closed first so the merchant menu replaces it.
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        Villager villagerAfterClose = villager;
        villagerTradeHookRuntime.normalizeOffersForTradingSession(villagerAfterClose);
        // Re-resolved after offer normalization; if resolution fails the snapshot is taken
        // directly from the entity.
        LiveVillagerSnapshot snapshotForOpen = liveStateAdapter.resolve(player.level().getServer(), target)
                .orElseGet(() -> liveStateAdapter.snapshot(villagerAfterClose));
        villager = snapshotForOpen.villager();
        final boolean remoteValidityBypass = true;
        // Approval is recorded before the screen opens; the container id is attached once the
        // merchant menu exists.
        RemoteMerchantValidityAccess.approveServerPending(player.getUUID(), snapshotForOpen.target());
        // The villager is bound to this player before `openTradingScreen`, alongside the proximity
        // maintenance step.
        maintainRemoteVillageTradeSession(player, villager);
        villager.openTradingScreen(player, villager.getDisplayName(), villager.getVillagerData().level());
        LiveVillagerSnapshot syncedSnapshot = liveStateAdapter.resolve(player.level().getServer(), target)
                .orElse(snapshotForOpen);
        // Only a real merchant menu gets the container-bound approval and the prepare packet;
        // otherwise the player's remote session is cleared.
        if (player.containerMenu instanceof MerchantMenu merchantMenu) {
            RemoteMerchantValidityAccess.approveServer(player.getUUID(), syncedSnapshot.target(), merchantMenu.containerId);
            packetSender.send(player, new S2CPrepareMerchantOpenPayload(syncedSnapshot.target(), merchantMenu.containerId, remoteValidityBypass));
        } else {
            RemoteMerchantValidityAccess.clearServerPlayer(player.getUUID());
        }
        syncCurrentState(player, syncedSnapshot, packetSender);
    }

    /**
     * Stores or refreshes a walk-to-player request, keeping the rule that a villager has at most
     * one owning player.
     */
    private void queuePendingVillageTradeRequest(
            ServerPlayer player,
            LiveVillagerSnapshot liveSnapshot,
            int radius,
            long gameTick
    ) {
        UUID playerUuid = player.getUUID();
        UUID villagerUuid = liveSnapshot.target().villagerUuid();
        UUID pendingOwner = pendingVillageTradeOwnersByVillager.get(villagerUuid);
        // Another owner blocks the request only if it is online and its request still targets this
        // villager; otherwise its claim is dropped as stale.
        if (pendingOwner != null && !pendingOwner.equals(playerUuid)) {
            PendingVillageTradeRequest pendingRequest = pendingVillageTradeRequestsByPlayer.get(pendingOwner);
            ServerPlayer pendingOwnerPlayer = player.level().getServer().getPlayerList().getPlayer(pendingOwner);
            if (pendingRequest == null
                    || !pendingRequest.villager().villagerUuid().equals(villagerUuid)
                    || pendingOwnerPlayer == null
                    || pendingOwnerPlayer.hasDisconnected()) {
                pendingVillageTradeOwnersByVillager.remove(villagerUuid, pendingOwner);
                if (pendingRequest != null && pendingRequest.villager().villagerUuid().equals(villagerUuid)) {
                    cancelPendingVillageTradeRequest(player.level().getServer(), pendingOwner, true);
                }
            } else {
                player.sendOverlayMessage(Component.literal(LONG_RANGE_TRADING_PATHFIND_BUSY_MESSAGE));
                return;
            }
        }

        PendingVillageTradeRequest existingRequest = pendingVillageTradeRequestsByPlayer.get(playerUuid);
        // Asking again for the same villager restarts progress tracking from the current distance
        // and tick without stopping its navigation.
        if (existingRequest != null && existingRequest.villager().villagerUuid().equals(villagerUuid)) {
            pendingVillageTradeRequestsByPlayer.put(
                    playerUuid,
                    PendingVillageTradeRequest.create(liveSnapshot, player, radius, gameTick)
            );
            pendingVillageTradeOwnersByVillager.put(villagerUuid, playerUuid);
            return;
        }

        // A request for a different villager first cancels the player's old request, which stops
        // the old villager walking.
        cancelPendingVillageTradeRequest(player.level().getServer(), playerUuid, true);
        pendingVillageTradeRequestsByPlayer.put(
                playerUuid,
                PendingVillageTradeRequest.create(liveSnapshot, player, radius, gameTick)
        );
        pendingVillageTradeOwnersByVillager.put(villagerUuid, playerUuid);
    }

    /**
     * Advances each pending request: cancels invalid ones, opens the trade for stuck or timed-out
     * villagers, or keeps the villager walking until it reaches interaction range.
     */
    private void tickPendingVillageTradeRequests(MinecraftServer server, ServerPacketSender packetSender) {
        var serverConfig = VillagerOrdinanceConfigState.server();
        // Requests exist only while the browser is on, long-range trading is off and pathfinding
        // is on; any other config drops them all.
        if (serverConfig.tradeBrowserDisabled()
                || !serverConfig.longRangeTradingDisabled()
                || !serverConfig.longRangeTradingPathfindEnabled()) {
            cancelAllPendingVillageTradeRequests(server);
            return;
        }

        long gameTick = currentGameTick(server);
        // Iterates over a copy because cancelling removes entries from the map during the loop.
        for (var entry : List.copyOf(pendingVillageTradeRequestsByPlayer.entrySet())) {
            UUID playerUuid = entry.getKey();
            PendingVillageTradeRequest request = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            if (player == null || player.hasDisconnected() || !player.isAlive()) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                continue;
            }

            Optional<LiveVillagerSnapshot> liveSnapshot = liveStateAdapter.resolve(server, request.villager());
            if (liveSnapshot.isEmpty()) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                continue;
            }

            LiveVillagerSnapshot resolvedSnapshot = liveSnapshot.get();
            Villager villager = resolvedSnapshot.villager();
            if (villager.level() != player.level() || !villagerWithinVillageTradeRadius(player, villager, request.radius())) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                continue;
            }
            if (resolvedSnapshot.visibleOffers().isEmpty()) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                continue;
            }

            Player tradingPlayer = villager.getTradingPlayer();
            if (tradingPlayer != null && tradingPlayer != player) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                continue;
            }
            // The player is already trading with this villager, so the request is dropped without
            // stopping navigation.
            if (tradingPlayer == player) {
                cancelPendingVillageTradeRequest(server, playerUuid, false);
                continue;
            }

            if (stuckLongRangeTradeEnabled(serverConfig) && villagerEligibleForStuckLongRangeTrade(villager)) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                openVillageTrade(player, resolvedSnapshot, packetSender);
                continue;
            }

            // Records a new closest distance and tick only when the villager got meaningfully
            // closer.
            PendingVillageTradeRequest updatedRequest = updatePendingVillageTradeRequestProgress(
                    request,
                    villager,
                    player,
                    gameTick
            );
            if (!updatedRequest.equals(request)) {
                pendingVillageTradeRequestsByPlayer.put(playerUuid, updatedRequest);
                request = updatedRequest;
            }
            // With the stuck fallback on, 60 ticks without progress open the trade; last progress
            // at tick 1000 opens it at tick 1060.
            if (stuckLongRangeTradeEnabled(serverConfig)
                    && gameTick - request.lastProgressTick() >= VILLAGE_TRADE_STUCK_TIMEOUT_TICKS) {
                cancelPendingVillageTradeRequest(server, playerUuid, true);
                openVillageTrade(player, resolvedSnapshot, packetSender);
                continue;
            }

            villager.getLookControl().setLookAt(player, 30.0F, villager.getMaxHeadXRot());
            if (!villagerWithinTradeInteractionRange(player, villager)) {
                villager.getNavigation().moveTo(player, VILLAGE_TRADE_PATH_SPEED);
                continue;
            }

            // In range: the request is cleared without stopping navigation and the trade screen
            // opens.
            cancelPendingVillageTradeRequest(server, playerUuid, false);
            openVillageTrade(player, resolvedSnapshot, packetSender);
        }
    }

    /**
     * Copies the keys because each cancellation removes from the map being read.
     */
    private void cancelAllPendingVillageTradeRequests(MinecraftServer server) {
        for (UUID playerUuid : List.copyOf(pendingVillageTradeRequestsByPlayer.keySet())) {
            cancelPendingVillageTradeRequest(server, playerUuid, true);
        }
    }

    /**
     * Removes the player's request; the two-argument remove clears the villager claim only if it
     * still names this player, leaving another player's claim intact.
     */
    private void cancelPendingVillageTradeRequest(MinecraftServer server, UUID playerUuid, boolean stopNavigation) {
        PendingVillageTradeRequest pendingRequest = pendingVillageTradeRequestsByPlayer.remove(playerUuid);
        if (pendingRequest == null) {
            return;
        }
        pendingVillageTradeOwnersByVillager.remove(pendingRequest.villager().villagerUuid(), playerUuid);
        if (!stopNavigation) {
            return;
        }
        liveStateAdapter.resolve(server, pendingRequest.villager())
                .map(LiveVillagerSnapshot::villager)
                .ifPresent(villager -> villager.getNavigation().stop());
    }

    /**
     * Clears a villager's claim and any request aimed at it; navigation is not stopped here.
     */
    private void cancelPendingVillageTradeRequestForVillager(UUID villagerUuid) {
        pendingVillageTradeOwnersByVillager.remove(villagerUuid);
        pendingVillageTradeRequestsByPlayer.entrySet().removeIf(entry ->
                entry.getValue().villager().villagerUuid().equals(villagerUuid));
    }

    /**
     * Returns the same record when there was no progress, so the caller's equals check skips a map
     * write.
     */
    private PendingVillageTradeRequest updatePendingVillageTradeRequestProgress(
            PendingVillageTradeRequest request,
            Villager villager,
            ServerPlayer player,
            long gameTick
    ) {
        double distanceSq = villager.distanceToSqr(player);
        if (villageTradeRequestMadeMeaningfulProgress(request.closestDistanceSq(), distanceSq)) {
            return request.withProgress(distanceSq, gameTick);
        }
        return request;
    }

    /**
     * Progress needs the squared distance to drop by at least 1.0: from 100.0 to 98.9 counts
     * (1.1), from 100.0 to 99.5 does not (0.5).
     */
    static boolean villageTradeRequestMadeMeaningfulProgress(
            double previousClosestDistanceSq,
            double currentDistanceSq
    ) {
        return previousClosestDistanceSq - currentDistanceSq >= VILLAGE_TRADE_PROGRESS_DISTANCE_DELTA_SQ;
    }

    /**
     * Keeps each remote merchant session only while the player is online and alive, still has the
     * same merchant container open, and the villager is alive and not trading with someone else;
     * otherwise clears it.
     */
    private void pruneRemoteMerchantValiditySessions(MinecraftServer server) {
        for (var entry : RemoteMerchantValidityAccess.serverSessionsSnapshot().entrySet()) {
            UUID playerUuid = entry.getKey();
            RemoteMerchantValidityAccess.ServerRemoteMerchantSession session = entry.getValue();
            ServerPlayer player = server.getPlayerList().getPlayer(playerUuid);
            if (player == null || player.hasDisconnected() || !player.isAlive()) {
                RemoteMerchantValidityAccess.clearServerPlayer(playerUuid);
                continue;
            }
            // A different container id means the player closed or replaced the menu, so the
            // recorded session no longer applies.
            if (!(player.containerMenu instanceof MerchantMenu merchantMenu)
                    || merchantMenu.containerId != session.containerId()) {
                RemoteMerchantValidityAccess.clearServerPlayer(playerUuid);
                continue;
            }

            Optional<LiveVillagerSnapshot> snapshot = liveStateAdapter.resolve(server, session.villager());
            if (snapshot.isEmpty()) {
                RemoteMerchantValidityAccess.clearServerPlayer(playerUuid);
                continue;
            }

            Villager villager = snapshot.get().villager();
            if (!villager.isAlive()) {
                RemoteMerchantValidityAccess.clearServerPlayer(playerUuid);
                continue;
            }
            Player tradingPlayer = villager.getTradingPlayer();
            if (tradingPlayer != null && tradingPlayer != player) {
                RemoteMerchantValidityAccess.clearServerPlayer(playerUuid);
                continue;
            }

            // Surviving sessions are refreshed every tick so the villager stays bound to the
            // player.
            maintainRemoteVillageTradeSession(player, villager);
        }
    }

    /**
     * Sets the trading player only when it differs, then hands proximity upkeep to
     * `TradingSessionProximityRuntime`.
     */
    private void maintainRemoteVillageTradeSession(ServerPlayer player, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(villager, "villager");
        if (villager.getTradingPlayer() != player) {
            villager.setTradingPlayer(player);
        }
        TradingSessionProximityRuntime.maintainTradingProximity(villager, player);
    }

    /**
     * Overworld game time clamped to zero or more; it stamps sessions, heartbeats and pending
     * requests.
     */
    private long currentGameTick(MinecraftServer server) {
        return Math.max(0L, server.overworld().getGameTime());
    }

    /**
     * Fixed mode allows `rerollsPerTick` rerolls (3 allows counts 0, 1 and 2); dynamic mode always
     * allows the first, caps at 4096, and stops once the burst's elapsed time reaches the budget.
     */
    private boolean canApplyAnotherSameTickReroll(
            MinecraftServer server,
            CycleSession session,
            int rerollsAppliedThisTick,
            long rerollBurstStartedNanos
    ) {
        Objects.requireNonNull(server, "server");
        Objects.requireNonNull(session, "session");
        if (!session.dynamicRerollsPerTick()) {
            return rerollsAppliedThisTick < session.rerollsPerTick();
        }
        if (rerollsAppliedThisTick <= 0) {
            return true;
        }
        if (rerollsAppliedThisTick >= MAX_DYNAMIC_REROLLS_PER_TICK) {
            return false;
        }
        double elapsedMillis = (System.nanoTime() - rerollBurstStartedNanos) / 1_000_000.0D;
        return elapsedMillis < dynamicRerollBudgetMillis(server);
    }

    /**
     * Budget example: an average tick of 30 ms gives 50 - 30 - 2 = 18 ms; an average of 49 ms
     * gives -1, raised to the 1 ms floor.
     */
    private double dynamicRerollBudgetMillis(MinecraftServer server) {
        double averageTickMillis = Math.max(0.0D, Minecraft12111Compat.averageTickMillis(server));
        double budgetMillis = TARGET_TICK_MILLIS - averageTickMillis - DYNAMIC_REROLL_TICK_HEADROOM_MILLIS;
        return Math.max(MIN_DYNAMIC_REROLL_BUDGET_MILLIS, budgetMillis);
    }

    private GameplayConfigModel gameplayConfig() {
        return VillagerOrdinanceConfigState.gameplay();
    }

    /**
     * Config can allow rerolls after trading; otherwise only villagers that have never traded may
     * be rerolled.
     */
    private boolean canRerollLiveOffers(Villager villager, GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return gameplayConfig.trades().allowRerollsAfterTrading() || !villagerHasStartedTrading(villager);
    }

    /**
     * Counts as traded when the villager has XP, a level above 1, or any offer with uses.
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
     * Wraps a live snapshot in a fallback so the stop below can be recorded with its current
     * profession, tier and previewed offers.
     */
    private CycleResult stopAutoCycleForTradedVillager(
            LiveVillagerSnapshot liveSnapshot,
            GameplayConfigModel gameplayConfig,
            long gameTick
    ) {
        return stopAutoCycleForTradedVillager(
                new SnapshotFallback(
                        liveSnapshot.target(),
                        liveSnapshot.professionId(),
                        liveSnapshot.highestUnlockedTier(),
                        liveSnapshot.previewedOffers(),
                        tradeViewStateFor(liveSnapshot, gameplayConfig),
                        poiDebugService.buildState(liveSnapshot.poiDebugSnapshot(), PoiDebugPolicy.fromGameplay(gameplayConfig)),
                        VillagerInfoState.empty(liveSnapshot.target()),
                        Optional.of(liveSnapshot)
                ),
                gameplayConfig,
                gameTick
        );
    }

    /**
     * Stops the session with SESSION_INVALIDATED and the traded-villager message as both stop text
     * and overlay text.
     */
    private CycleResult stopAutoCycleForTradedVillager(
            SnapshotFallback snapshotFallback,
            GameplayConfigModel gameplayConfig,
            long gameTick
    ) {
        return cycleSessionManager.stopWithReason(
                CycleStopRequest.create(
                        snapshotFallback.target(),
                        gameTick,
                        snapshotFallback.professionId(),
                        snapshotFallback.highestUnlockedTier(),
                        snapshotFallback.previewedOffers(),
                        gameplayConfig.trades().lockedTradeVisibilityAllowed()
                ),
                new CycleViewState.CycleStopState(
                        CycleViewState.CycleStopReason.SESSION_INVALIDATED,
                        AUTO_CYCLE_TRADED_VILLAGER_STOP_MESSAGE,
                        null
                ),
                AUTO_CYCLE_TRADED_VILLAGER_STOP_MESSAGE
        );
    }

    /**
     * Replaces all saved states with a fresh snapshot built from the services and stored
     * conditions.
     */
    private void syncPersistentState(MinecraftServer server) {
        VillagerPersistentSavedData.get(server).replaceStates(persistenceService.snapshotPersistentStates(storedConditions));
    }

    /**
     * Fills the cycle view's nearest-match progress for the villager's current condition tree,
     * using the stored candidate for scores and counts.
     */
    private CycleViewState withNearestMatchProgress(
            CycleViewState cycleViewState,
            Optional<LiveVillagerSnapshot> liveSnapshot,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(cycleViewState, "cycleViewState");
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");

        boolean rollbackEnabled = gameplayConfig.autoCycle().nearestMatchRollbacksEnabled();
        Optional<ConditionNode> conditionTree = currentConditionTree(cycleViewState.villager().villagerUuid());
        if (conditionTree.isEmpty()) {
            return copyCycleViewState(cycleViewState, CycleViewState.NearestMatchProgress.empty(rollbackEnabled));
        }

        // Scoring an empty offer list gives the tree's total score, field count and condition
        // count, used as totals when no candidate exists.
        ConditionEvaluator.OfferCollectionScore baselineScore = conditionEvaluator.scoreOfferCollection(List.of(), conditionTree.get());
        Optional<NearestMatchRollbackManager.NearestMatchCandidate> candidate = nearestMatchRollbackManager.candidateFor(
                cycleViewState.villager().villagerUuid(),
                conditionTree.get()
        );
        // When live offers already fully match, matched values are reported equal to the baseline
        // totals.
        boolean liveFullMatch = liveSnapshot
                .map(snapshot -> conditionEvaluator.matchOfferCollection(snapshot.previewedOffers(), conditionTree.get()).isPresent())
                .orElse(false);

        double matchedScore = liveFullMatch
                ? baselineScore.totalScore()
                : candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::matchedScore).orElse(0.0D);
        double totalScore = candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::totalScore)
                .orElse(baselineScore.totalScore());
        int matchedFields = liveFullMatch
                ? baselineScore.totalFieldCount()
                : candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::matchedFieldCount).orElse(0);
        int totalFields = candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::totalFieldCount)
                .orElse(baselineScore.totalFieldCount());
        int matchedConditions = liveFullMatch
                ? baselineScore.totalConditionCount()
                : candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::matchedConditionCount).orElse(0);
        int totalConditions = candidate.map(NearestMatchRollbackManager.NearestMatchCandidate::totalConditionCount)
                .orElse(baselineScore.totalConditionCount());
        boolean candidateStored = candidate.filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields).isPresent();
        // Rollback is offered only when enabled, a candidate with matched fields exists, it
        // applies to the live snapshot, and the villager may still be rerolled.
        boolean rollbackAvailable = rollbackEnabled
                && candidate.filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields)
                .flatMap(foundCandidate -> liveSnapshot
                        .filter(foundCandidate::appliesTo)
                        .filter(snapshot -> canRerollLiveOffers(snapshot.villager(), gameplayConfig))
                        .map(snapshot -> foundCandidate))
                .isPresent();

        return copyCycleViewState(
                cycleViewState,
                new CycleViewState.NearestMatchProgress(
                        rollbackEnabled,
                        candidateStored,
                        rollbackAvailable,
                        matchedScore,
                        totalScore,
                        matchedFields,
                        totalFields,
                        matchedConditions,
                        totalConditions
                )
        );
    }

    /**
     * Copies every cycle view field and replaces only nearest-match progress.
     */
    private CycleViewState copyCycleViewState(
            CycleViewState cycleViewState,
            CycleViewState.NearestMatchProgress nearestMatchProgress
    ) {
        return new CycleViewState(
                cycleViewState.villager(),
                cycleViewState.active(),
                cycleViewState.rerollsUsed(),
                cycleViewState.elapsedTicks(),
                cycleViewState.tickDelay(),
                cycleViewState.dynamicRerollsPerTick(),
                cycleViewState.rerollsPerTick(),
                cycleViewState.maxRerolls(),
                cycleViewState.maxDurationTicks(),
                cycleViewState.status(),
                cycleViewState.tradeViewSyncDeferred(),
                cycleViewState.lastStop(),
                nearestMatchProgress
        );
    }

    /**
     * Returns the same instance when the flag already matches, avoiding a copy.
     */
    private CycleViewState withTradeViewSyncDeferred(CycleViewState cycleViewState, boolean tradeViewSyncDeferred) {
        Objects.requireNonNull(cycleViewState, "cycleViewState");
        if (cycleViewState.tradeViewSyncDeferred() == tradeViewSyncDeferred) {
            return cycleViewState;
        }
        return new CycleViewState(
                cycleViewState.villager(),
                cycleViewState.active(),
                cycleViewState.rerollsUsed(),
                cycleViewState.elapsedTicks(),
                cycleViewState.tickDelay(),
                cycleViewState.dynamicRerollsPerTick(),
                cycleViewState.rerollsPerTick(),
                cycleViewState.maxRerolls(),
                cycleViewState.maxDurationTicks(),
                cycleViewState.status(),
                tradeViewSyncDeferred,
                cycleViewState.lastStop(),
                cycleViewState.nearestMatch()
        );
    }

    /**
     * An active session's compiled tree wins; otherwise the stored payload is compiled, and a
     * payload that fails to compile is logged and treated as absent.
     */
    private Optional<ConditionNode> currentConditionTree(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Optional<CycleSession> activeSession = cycleSessionManager.activeSessionFor(villagerUuid);
        if (activeSession.isPresent()) {
            return Optional.of(activeSession.get().conditionTree());
        }
        ConditionTreePayload payload = storedConditions.get(villagerUuid);
        if (payload == null) {
            return Optional.empty();
        }
        try {
            return Optional.of(conditionEvaluator.compile(payload));
        } catch (RuntimeException exception) {
            VillagerOrdinance.LOGGER.warn("Stored condition tree for villager {} is invalid", villagerUuid, exception);
            return Optional.empty();
        }
    }

    /**
     * Fails for tiers below 1, then lets the planner pick the preview depth needed, capped at 5.
     */
    private int requiredMaxPreviewTier(ConditionNode conditionTree, int highestUnlockedTier) {
        Objects.requireNonNull(conditionTree, "conditionTree");
        if (highestUnlockedTier < 1) {
            throw new IllegalArgumentException("highestUnlockedTier must be >= 1");
        }
        return conditionPreviewDepthPlanner.requiredMaxPreviewTier(conditionTree, highestUnlockedTier, MAX_PREVIEWED_TIER);
    }

    private boolean considerNearestMatchCandidate(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig
    ) {
        return considerNearestMatchCandidate(
                liveSnapshot,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig
        );
    }

    /**
     * Offers the snapshot to the rollback manager, which builds the completed preview deck through
     * the supplier; the result is true only when the candidate improved and config both updates
     * nearest-match trades while cycling and defers trade sync until stop.
     */
    private boolean considerNearestMatchCandidate(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (!gameplayConfig.autoCycle().nearestMatchRollbacksEnabled()) {
            return false;
        }
        boolean improved = nearestMatchRollbackManager.consider(
                liveSnapshot,
                conditionTreeKey,
                conditionTree,
                () -> liveStateAdapter.snapshotCompletedPreviewDeck(liveSnapshot)
        );
        // This return value becomes the forced trade view flag in `tick`, pushing an improved
        // trade view that deferral would otherwise hold back.
        return improved
                && gameplayConfig.autoCycle().updateNearestMatchTradesWhileCycling()
                && gameplayConfig.autoCycle().syncTradeViewOnlyOnStop();
    }

    /**
     * Swaps in a projected nearest-match trade view only when it differs from the current one;
     * without a live snapshot nothing changes.
     */
    private SnapshotFallback maybeProjectNearestMatchTradeViewDuringAutoCycle(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        Objects.requireNonNull(snapshotFallback, "snapshotFallback");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return snapshotFallback.liveSnapshot()
                .map(liveSnapshot -> maybeProjectNearestMatchTradeViewDuringAutoCycle(
                        liveSnapshot,
                        conditionTree,
                        conditionTreeKey,
                        gameplayConfig,
                        viewer
                ))
                .filter(projectedTradeViewState -> !projectedTradeViewState.equals(snapshotFallback.tradeViewState()))
                .map(projectedTradeViewState -> new SnapshotFallback(
                        snapshotFallback.target(),
                        snapshotFallback.professionId(),
                        snapshotFallback.highestUnlockedTier(),
                        snapshotFallback.previewedOffers(),
                        projectedTradeViewState,
                        snapshotFallback.poiDebugState(),
                        snapshotFallback.villagerInfoState(),
                        snapshotFallback.liveSnapshot()
                ))
                .orElse(snapshotFallback);
    }

    /**
     * Completes the full preview on stop; the identity check relies on the adapter returning the
     * same snapshot when nothing was completed.
     */
    private SnapshotFallback maybeCompleteFullPreviewOnStop(
            SnapshotFallback snapshotFallback,
            ServerPlayer viewer,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(snapshotFallback, "snapshotFallback");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return snapshotFallback.liveSnapshot()
                .map(liveStateAdapter::completeFullPreview)
                .filter(completedSnapshot -> completedSnapshot != snapshotFallback.liveSnapshot().orElseThrow())
                .map(completedSnapshot -> snapshotFallback(completedSnapshot, viewer, gameplayConfig))
                .orElse(snapshotFallback);
    }

    private SnapshotFallback promoteFullMatchAsNearestCandidate(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        return promoteFullMatchAsNearestCandidate(
                snapshotFallback,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig,
                viewer
        );
    }

    /**
     * Identity comparison decides whether the promotion restored a different state and the view
     * states must be rebuilt.
     */
    private SnapshotFallback promoteFullMatchAsNearestCandidate(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        return snapshotFallback.liveSnapshot()
                .map(liveSnapshot -> promoteFullMatchAsNearestCandidate(
                        liveSnapshot,
                        conditionTree,
                        conditionTreeKey,
                        gameplayConfig
                ))
                .filter(promotedSnapshot -> promotedSnapshot != snapshotFallback.liveSnapshot().orElseThrow())
                .map(promotedSnapshot -> snapshotFallback(promotedSnapshot, viewer, gameplayConfig))
                .orElse(snapshotFallback);
    }

    private LiveVillagerSnapshot promoteFullMatchAsNearestCandidate(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig
    ) {
        return promoteFullMatchAsNearestCandidate(
                liveSnapshot,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig
        );
    }

    /**
     * On a full match the current state is force-stored as the candidate, then the stored
     * candidate is restored unless the villager already holds exactly its offers and preview deck.
     */
    private LiveVillagerSnapshot promoteFullMatchAsNearestCandidate(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (!gameplayConfig.autoCycle().nearestMatchRollbacksEnabled()) {
            return liveSnapshot;
        }
        if (conditionEvaluator.matchOfferCollection(liveSnapshot.previewedOffers(), conditionTree).isEmpty()) {
            return liveSnapshot;
        }

        nearestMatchRollbackManager.forceStore(
                liveSnapshot,
                conditionTreeKey,
                conditionTree,
                () -> liveStateAdapter.snapshotCompletedPreviewDeck(liveSnapshot)
        );
        return nearestMatchRollbackManager.candidateFor(liveSnapshot.target().villagerUuid(), conditionTreeKey)
                .filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields)
                .filter(candidate -> candidate.appliesTo(liveSnapshot))
                .filter(candidate -> !matchesCurrentRollbackCandidateState(liveSnapshot, candidate))
                .map(candidate -> applyNearestMatchRollback(liveSnapshot, candidate))
                .orElse(liveSnapshot);
    }

    private SnapshotFallback maybeProjectNearestMatchTradeViewDuringAutoCycle(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        return maybeProjectNearestMatchTradeViewDuringAutoCycle(
                snapshotFallback,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig,
                viewer
        );
    }

    /**
     * Shows the stored candidate's trades during cycling when config enables nearest-match updates
     * and the candidate applies; otherwise the live trade view.
     */
    private TradeViewState maybeProjectNearestMatchTradeViewDuringAutoCycle(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        ActionAvailability actionAvailability = actionAvailability(viewer, liveSnapshot.villager(), gameplayConfig);
        if (!gameplayConfig.autoCycle().nearestMatchRollbacksEnabled()
                || !gameplayConfig.autoCycle().updateNearestMatchTradesWhileCycling()) {
            return tradeViewStateFor(liveSnapshot, actionAvailability, gameplayConfig);
        }
        return nearestMatchRollbackManager.candidateFor(liveSnapshot.target().villagerUuid(), conditionTreeKey)
                .filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields)
                .filter(candidate -> candidate.appliesTo(liveSnapshot))
                .flatMap(candidate -> projectedTradeViewStateForNearestMatchCandidate(
                        liveSnapshot,
                        candidate,
                        viewer,
                        gameplayConfig
                ))
                .orElseGet(() -> tradeViewStateFor(liveSnapshot, actionAvailability, gameplayConfig));
    }

    private TradeViewState maybeProjectNearestMatchTradeViewDuringAutoCycle(
            LiveVillagerSnapshot liveSnapshot,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig,
            ServerPlayer viewer
    ) {
        return maybeProjectNearestMatchTradeViewDuringAutoCycle(
                liveSnapshot,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig,
                viewer
        );
    }

    /**
     * Builds a trade view from a projected cache; management and pickup flags are computed for the
     * viewer here instead of via `actionAvailability`.
     */
    private Optional<TradeViewState> projectedTradeViewStateForNearestMatchCandidate(
            LiveVillagerSnapshot liveSnapshot,
            NearestMatchRollbackManager.NearestMatchCandidate candidate,
            ServerPlayer viewer,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        return projectedPreviewCacheForNearestMatchCandidate(liveSnapshot, candidate)
                .map(projectedCache -> tradeViewSyncService.buildTradeViewState(
                        liveSnapshot.target(),
                        projectedCache.visibleOffers(),
                        gameplayConfig.trades().lockedTradeVisibilityAllowed(),
                        villagerManagementActionEnabled(viewer, liveSnapshot.villager()),
                        pickupActionEnabled(viewer, liveSnapshot.villager(), gameplayConfig),
                        Optional.of(projectedCache)
                ));
    }

    /**
     * A candidate with a preview deck is projected from that deck at its tier; otherwise its offer
     * tags are projected against the live visible offers, and an empty projection gives no cache.
     */
    private Optional<LockedTradeCache> projectedPreviewCacheForNearestMatchCandidate(
            LiveVillagerSnapshot liveSnapshot,
            NearestMatchRollbackManager.NearestMatchCandidate candidate
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(candidate, "candidate");
        if (candidate.previewDeck() != null) {
            return Optional.of(LockedTradeCache.create(
                    liveSnapshot.target().villagerUuid(),
                    candidate.professionId(),
                    candidate.highestUnlockedTier(),
                    NearestMatchTradeProjection.previewedOffersFromPersistentPreviewDeck(
                            candidate.previewDeck(),
                            candidate.highestUnlockedTier()
                    )
            ));
        }
        List<OfferSnapshot> visibleOffers = NearestMatchTradeProjection.visibleOfferSnapshotsFromTags(
                candidate.visibleOfferTags(),
                liveSnapshot.visibleOffers()
        );
        if (visibleOffers.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(LockedTradeCache.create(
                liveSnapshot.target().villagerUuid(),
                candidate.professionId(),
                candidate.highestUnlockedTier(),
                visibleOffers
        ));
    }

    /**
     * True only when the serialized live offers equal the candidate's tags and the stored preview
     * deck equals the candidate's deck.
     */
    private boolean matchesCurrentRollbackCandidateState(
            LiveVillagerSnapshot liveSnapshot,
            NearestMatchRollbackManager.NearestMatchCandidate candidate
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(candidate, "candidate");
        List<CompoundTag> currentVisibleOfferTags = liveSnapshot.villager().getOffers().stream()
                .map(Minecraft12111Compat::serializeMerchantOffer)
                .toList();
        if (!currentVisibleOfferTags.equals(candidate.visibleOfferTags())) {
            return false;
        }
        return Objects.equals(
                liveStateAdapter.snapshotPersistentPreview(liveSnapshot.target().villagerUuid()).orElse(null),
                candidate.previewDeck()
        );
    }

    /**
     * Automatic rollback on stop needs both rollback config flags, a stop reason that allows it, a
     * live villager, an applying candidate with matched fields, and a villager that may still be
     * rerolled.
     */
    private Optional<SnapshotFallback> maybeRollbackToNearestMatch(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            String conditionTreeKey,
            GameplayConfigModel gameplayConfig,
            CycleViewState.CycleStopState stopState,
            ServerPlayer viewer
    ) {
        Objects.requireNonNull(snapshotFallback, "snapshotFallback");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(conditionTreeKey, "conditionTreeKey");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (!gameplayConfig.autoCycle().nearestMatchRollbacksEnabled()
                || !gameplayConfig.autoCycle().autoRollbackToNearestMatchOnStop()
                || stopState == null
                || !shouldAutoRollbackToNearestMatchOnStop(stopState)
                || snapshotFallback.liveSnapshot().isEmpty()) {
            return Optional.empty();
        }

        LiveVillagerSnapshot liveSnapshot = snapshotFallback.liveSnapshot().get();
        return nearestMatchRollbackManager.candidateFor(snapshotFallback.target().villagerUuid(), conditionTreeKey)
                .filter(NearestMatchRollbackManager.NearestMatchCandidate::hasAnyMatchedFields)
                .filter(candidate -> candidate.appliesTo(liveSnapshot))
                .filter(candidate -> canRerollLiveOffers(liveSnapshot.villager(), gameplayConfig))
                .map(candidate -> applyNearestMatchRollback(liveSnapshot, candidate))
                .map(restoredSnapshot -> snapshotFallback(restoredSnapshot, viewer, gameplayConfig));
    }

    private Optional<SnapshotFallback> maybeRollbackToNearestMatch(
            SnapshotFallback snapshotFallback,
            ConditionNode conditionTree,
            GameplayConfigModel gameplayConfig,
            CycleViewState.CycleStopState stopState,
            ServerPlayer viewer
    ) {
        return maybeRollbackToNearestMatch(
                snapshotFallback,
                conditionTree,
                ConditionTreeCodec.serialize(conditionTree),
                gameplayConfig,
                stopState,
                viewer
        );
    }

    /**
     * Rebuilds merchant offers from the candidate's tags and lets the adapter write them and the
     * preview deck onto the villager.
     */
    private LiveVillagerSnapshot applyNearestMatchRollback(
            LiveVillagerSnapshot liveSnapshot,
            NearestMatchRollbackManager.NearestMatchCandidate candidate
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        Objects.requireNonNull(candidate, "candidate");
        return liveStateAdapter.restoreRollbackSnapshot(
                liveSnapshot.villager(),
                merchantOffersFromTags(candidate.visibleOfferTags()),
                candidate.previewDeck()
        );
    }

    /**
     * Only visible and locked offer matches count as a full profile match; a hidden offer match
     * does not.
     */
    private boolean isFullProfileMatchStop(CycleViewState.CycleStopReason reason) {
        return reason == CycleViewState.CycleStopReason.MATCHED_VISIBLE_OFFER
                || reason == CycleViewState.CycleStopReason.MATCHED_LOCKED_OFFER;
    }

    /**
     * No automatic rollback after the GUI closed or after any kind of match; every other stop
     * reason allows it.
     */
    static boolean shouldAutoRollbackToNearestMatchOnStop(CycleViewState.CycleStopState stopState) {
        return stopState != null
                && switch (stopState.reason()) {
            case GUI_CLOSED, MATCHED_VISIBLE_OFFER, MATCHED_LOCKED_OFFER, MATCHED_HIDDEN_OFFER -> false;
            default -> true;
        };
    }

    /**
     * Deserializes each tag in order, so the restored offer order equals the stored one.
     */
    private MerchantOffers merchantOffersFromTags(List<CompoundTag> offerTags) {
        Objects.requireNonNull(offerTags, "offerTags");
        MerchantOffers offers = new MerchantOffers();
        for (CompoundTag offerTag : offerTags) {
            offers.add(Minecraft12111Compat.deserializeMerchantOffer(Objects.requireNonNull(offerTag, "offerTag")));
        }
        return offers;
    }

    /**
     * Context from a fallback; the villager is present only with a live snapshot, and alive only
     * when it is alive and not removed.
     */
    private CycleTickContext cycleTickContext(
            SnapshotFallback snapshotFallback,
            ServerPlayer owner,
            long gameTick
    ) {
        var gameplayConfig = gameplayConfig();
        return CycleTickContext.create(
                snapshotFallback.target(),
                gameTick,
                snapshotFallback.professionId(),
                snapshotFallback.highestUnlockedTier(),
                snapshotFallback.previewedOffers(),
                gameplayConfig.trades().lockedTradeVisibilityAllowed(),
                owner != null && !owner.hasDisconnected(),
                snapshotFallback.liveSnapshot().isPresent(),
                snapshotFallback.liveSnapshot()
                        .map(snapshot -> snapshot.villager().isAlive() && !snapshot.villager().isRemoved())
                        .orElse(false),
                owner != null && !owner.hasDisconnected()
        );
    }

    /**
     * Context from a live snapshot, so the villager is always present; owner connectivity fills
     * both owner flags.
     */
    private CycleTickContext cycleTickContext(
            LiveVillagerSnapshot liveSnapshot,
            ServerPlayer owner,
            long gameTick
    ) {
        Objects.requireNonNull(liveSnapshot, "liveSnapshot");
        var gameplayConfig = gameplayConfig();
        boolean ownerConnected = owner != null && !owner.hasDisconnected();
        return CycleTickContext.create(
                liveSnapshot.target(),
                gameTick,
                liveSnapshot.professionId(),
                liveSnapshot.highestUnlockedTier(),
                liveSnapshot.previewedOffers(),
                gameplayConfig.trades().lockedTradeVisibilityAllowed(),
                ownerConnected,
                true,
                liveSnapshot.villager().isAlive() && !liveSnapshot.villager().isRemoved(),
                ownerConnected
        );
    }

    /**
     * Removes the whole stack without marking the container changed; callers call `setChanged`
     * themselves.
     */
    private static ItemStack removeVillagerInventoryStack(Villager villager, int slot) {
        return villager.getInventory().removeItemNoUpdate(slot);
    }

    /**
     * Turns a villager into a held item: requires pickup enabled and an empty main hand, captures
     * entity data and persistent state into the item, then clears runtime state and discards the
     * entity.
     */
    private boolean pickUpVillager(ServerPlayer player, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(villager, "villager");
        var gameplayConfig = gameplayConfig();
        if (!gameplayConfig.villagers().villagerPickupEnabled()) {
            player.sendOverlayMessage(Component.literal("Villager pickup is disabled on this server."));
            return false;
        }
        if (!isPlayerEmptyHandedForPickup(player)) {
            player.sendOverlayMessage(Component.literal("Villager pickup requires an empty main hand."));
            return false;
        }

        UUID villagerUuid = villager.getUUID();
        ItemStack pickupStack = new ItemStack(VillagerOrdinanceItems.pickedVillager());
        // Data is captured before `clearVillagerRuntimeState`, because the persistent snapshot
        // reads the services this clearing empties.
        VillagerPickupItemData pickupData = VillagerPickupItemData.capture(
                villager,
                persistenceService.snapshotPersistentState(villagerUuid, Optional.ofNullable(storedConditions.get(villagerUuid)))
        );
        pickupData.write(pickupStack);
        Component pickupName = pickupData.displayName();
        villager.setTradingPlayer(null);
        if (player.containerMenu != player.inventoryMenu) {
            player.closeContainer();
        }
        clearVillagerRuntimeState(villagerUuid);
        // The item replaces the main hand, which was checked to be empty above.
        player.setItemInHand(InteractionHand.MAIN_HAND, pickupStack);
        player.inventoryMenu.broadcastChanges();
        villager.discard();
        player.sendOverlayMessage(Component.literal("Picked up ").append(pickupName.copy()).append("."));
        return true;
    }

    /**
     * Same pickup rule as in `actionAvailability`: viewer present, in range, pickup enabled, and
     * empty main hand.
     */
    private boolean pickupActionEnabled(ServerPlayer viewer, Villager villager, GameplayConfigModel gameplayConfig) {
        return viewer != null
                && villagerManagementActionEnabled(viewer, villager)
                && gameplayConfig.villagers().villagerPickupEnabled()
                && isPlayerEmptyHandedForPickup(viewer);
    }

    /**
     * Derives the three action flags; empty inventory and pickup both require management range, so
     * an out-of-range viewer gets all false.
     */
    private ActionAvailability actionAvailability(
            ServerPlayer viewer,
            Villager villager,
            GameplayConfigModel gameplayConfig
    ) {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        boolean managementEnabled = villagerManagementActionEnabled(viewer, villager);
        boolean pickupEnabled = viewer != null
                && managementEnabled
                && gameplayConfig.villagers().villagerPickupEnabled()
                && isPlayerEmptyHandedForPickup(viewer);
        return new ActionAvailability(
                managementEnabled,
                managementEnabled && gameplayConfig.villagers().emptyInventoryButtonEnabled(),
                pickupEnabled
        );
    }

    /**
     * Management needs a viewer in the same level within normal entity interaction range.
     */
    private boolean villagerManagementActionEnabled(ServerPlayer viewer, Villager villager) {
        Objects.requireNonNull(villager, "villager");
        if (viewer == null || villager.level() != viewer.level()) {
            return false;
        }
        return playerWithinNormalEntityInteractionRange(viewer, villager);
    }

    /**
     * Squared distance fallback: 2.5 blocks (6.25) is allowed, 2.6 blocks (6.76) is not; negative
     * input throws.
     */
    static boolean villagerManagementActionAllowed(double distanceToPlayerSq) {
        if (distanceToPlayerSq < 0.0D) {
            throw new IllegalArgumentException("distanceToPlayerSq must be >= 0");
        }
        return distanceToPlayerSq <= VILLAGE_TRADE_INTERACTION_DISTANCE_SQ;
    }

    private boolean isPlayerEmptyHandedForPickup(ServerPlayer player) {
        return player.getMainHandItem().isEmpty();
    }

    /**
     * Calls the reflected player method with 0.0 extra range; a reflective failure becomes an
     * IllegalStateException, and a missing method uses the squared distance fallback.
     */
    private boolean playerWithinNormalEntityInteractionRange(ServerPlayer viewer, Villager villager) {
        Method interactionRangeCheck = PLAYER_ENTITY_INTERACTION_RANGE_CHECK;
        if (interactionRangeCheck != null) {
            try {
                return Boolean.TRUE.equals(interactionRangeCheck.invoke(viewer, villager, 0.0D));
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Failed to evaluate vanilla entity interaction range", exception);
            }
        }
        return villagerManagementActionAllowed(villager.distanceToSqr(viewer));
    }

    /**
     * Returns null when the resolver throws IllegalStateException, marking the method as absent.
     */
    private static Method resolveOptionalPlayerMethod(String name, Class<?>... parameterTypes) {
        try {
            return RuntimeReflectionResolver.resolveDeclaredMethod(Player.class, name, parameterTypes);
        } catch (IllegalStateException exception) {
            return null;
        }
    }

    /**
     * Delegates placement of the stack to the vanilla player inventory call.
     */
    private static void moveStackToPlayerInventory(ServerPlayer player, ItemStack stack) {
        player.getInventory().placeItemBackInInventory(stack);
    }

    /**
     * The cast succeeds only for villagers in a ServerLevel; any other level throws
     * ClassCastException.
     */
    private ServerLevel serverLevel(Villager villager) {
        return (ServerLevel) villager.level();
    }

    /**
     * Display and cycle inputs for a villager that may not be loaded; `liveSnapshot` is empty when
     * the values came from the locked trade cache or defaults.
     */
    private record SnapshotFallback(
            VillagerTarget target,
            String professionId,
            int highestUnlockedTier,
            List<OfferSnapshot> previewedOffers,
            TradeViewState tradeViewState,
            PoiDebugState poiDebugState,
            VillagerInfoState villagerInfoState,
            Optional<LiveVillagerSnapshot> liveSnapshot
    ) {
    }

    /**
     * Per-viewer action flags shared by trade view, POI and info state building.
     */
    private record ActionAvailability(
            boolean managementEnabled,
            boolean emptyInventoryEnabled,
            boolean pickupEnabled
    ) {
    }

    /**
     * Walk-to-player request; `closestDistanceSq` and `lastProgressTick` drive the stuck timeout.
     */
    private record PendingVillageTradeRequest(
            VillagerTarget villager,
            int radius,
            double closestDistanceSq,
            long lastProgressTick
    ) {
        /**
         * Validation rejects radius below 1, negative distances and negative ticks; browser radii
         * are clamped to at least 8 before reaching here.
         */
        private PendingVillageTradeRequest {
            Objects.requireNonNull(villager, "villager");
            if (radius < 1) {
                throw new IllegalArgumentException("radius must be >= 1");
            }
            if (closestDistanceSq < 0.0D) {
                throw new IllegalArgumentException("closestDistanceSq must be >= 0");
            }
            if (lastProgressTick < 0L) {
                throw new IllegalArgumentException("lastProgressTick must be >= 0");
            }
        }

        /**
         * Starts progress tracking at the villager's current squared distance and the given tick.
         */
        static PendingVillageTradeRequest create(
                LiveVillagerSnapshot liveSnapshot,
                ServerPlayer player,
                int radius,
                long gameTick
        ) {
            Villager villager = liveSnapshot.villager();
            return new PendingVillageTradeRequest(
                    liveSnapshot.target(),
                    radius,
                    villager.distanceToSqr(player),
                    gameTick
            );
        }

        private PendingVillageTradeRequest withProgress(double closestDistanceSq, long gameTick) {
            return new PendingVillageTradeRequest(villager, radius, closestDistanceSq, gameTick);
        }
    }

    /**
     * One player's panel preferences for one villager, stamped with the last update tick for the
     * inspector heartbeat.
     */
    private record ClientViewPreferences(
            VillagerTarget villager,
            boolean overlayVisible,
            boolean infoVisible,
            boolean poiVisible,
            boolean inspectionActive,
            long lastUpdateTick
    ) {
        /**
         * Hiding the overlay forces info and POI off, so overlay false with info true stores info
         * false; inspection is left as given.
         */
        private ClientViewPreferences {
            Objects.requireNonNull(villager, "villager");
            if (!overlayVisible) {
                infoVisible = false;
                poiVisible = false;
            }
            if (lastUpdateTick < 0L) {
                throw new IllegalArgumentException("lastUpdateTick must be >= 0");
            }
        }

        /**
         * Normalization happens in the record constructor; this factory only forwards the values.
         */
        static ClientViewPreferences normalized(
                VillagerTarget villager,
                boolean overlayVisible,
                boolean infoVisible,
                boolean poiVisible,
                boolean inspectionActive,
                long lastUpdateTick
        ) {
            return new ClientViewPreferences(villager, overlayVisible, infoVisible, poiVisible, inspectionActive, lastUpdateTick);
        }

        /**
         * Everything hidden at tick 0, returned when a player has no preferences for the requested
         * villager.
         */
        static ClientViewPreferences hidden(VillagerTarget villager) {
            return new ClientViewPreferences(villager, false, false, false, false, 0L);
        }

        /**
         * Matches by villager UUID only, ignoring entity id and position, so preferences survive
         * the villager moving.
         */
        boolean matches(VillagerTarget target) {
            return villager.villagerUuid().equals(target.villagerUuid());
        }
    }
}
