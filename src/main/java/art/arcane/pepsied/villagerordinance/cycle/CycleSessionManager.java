/*
 * Keeps two maps keyed by villager UUID: running sessions, and the last view each villager ended
 * or was refused with. start builds a session and registers it only when its offers neither match
 * nor already exceed a limit. tick moves the session to the game tick first, then checks in this
 * order: invalidation, match, limits, and only after those asks for a reroll. stop and
 * stopWithReason end a running session through stopSession. Every ending goes through finish,
 * which stores the stopped view that idleViewState and resumed starts read.
 */
package art.arcane.pepsied.villagerordinance.cycle;

import art.arcane.pepsied.villagerordinance.condition.ConditionNode;
import art.arcane.pepsied.villagerordinance.network.model.CycleViewState;
import art.arcane.pepsied.villagerordinance.network.model.TradeViewState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.offer.cache.LockedTradeCacheService;
import art.arcane.pepsied.villagerordinance.trade.TradeViewSyncService;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs one auto-cycle session per villager. Each start, tick and stop first tests the offers it
 * is given against the session's tree, so a match always ends the session with a match stop.
 * The final view of an ended session is kept, so the client can still show why it stopped and a
 * later start can resume its counters.
 */
public final class CycleSessionManager {
    /**
     * Stops that are no match and not a closed screen; these let the runtime roll the villager
     * back to its nearest match.
     */
    private static final CycleViewState.CycleStopReason UNMATCHED_STOP = CycleViewState.CycleStopReason.SESSION_INVALIDATED;

    private final CycleEvaluator cycleEvaluator;
    private final LockedTradeCacheService lockedTradeCacheService;
    private final TradeViewSyncService tradeViewSyncService;
    /**
     * At most one running session per villager; start overwrites any entry the villager already
     * had.
     */
    private final Map<UUID, CycleSession> activeSessions = new ConcurrentHashMap<>();
    /**
     * Holds the stopped or refused view of each villager's latest session, including refusals,
     * until reset or clear.
     */
    private final Map<UUID, CycleViewState> lastKnownStates = new ConcurrentHashMap<>();

    public CycleSessionManager(
        CycleEvaluator cycleEvaluator,
        LockedTradeCacheService lockedTradeCacheService,
        TradeViewSyncService tradeViewSyncService
    ) {
        this.cycleEvaluator = Objects.requireNonNull(cycleEvaluator, "cycleEvaluator");
        this.lockedTradeCacheService = Objects.requireNonNull(lockedTradeCacheService, "lockedTradeCacheService");
        this.tradeViewSyncService = Objects.requireNonNull(tradeViewSyncService, "tradeViewSyncService");
    }

    /**
     * The policy sets the pace; the request can only lower the limits. With resumeFromLastStop
     * the rerolls and elapsed time of the villager's last session carry over. Throws a
     * RuntimeException when the condition tree cannot be compiled.
     */
    public CycleResult start(CycleStartRequest request, AutoCyclePolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        VillagerTarget target = request.target();
        UUID villagerUuid = target.villagerUuid();
        // Built before the policy check, so a refused start still carries a trade view for the
        // client.
        TradeViewState tradeViewState = this.tradeViewState(target, request.previewedOffers(), request.lockedTradeVisibilityAllowed());
        // A refused start records counters of zero, so a later start that resumes from it begins
        // at zero rerolls and zero elapsed ticks.
        if (!policy.enabled()) {
            CycleViewState refusedState = new CycleViewState(
                target,
                false,
                0,
                0L,
                policy.tickDelay(),
                policy.dynamicRerollsPerTick(),
                policy.rerollsPerTick(),
                policy.maxRerolls(),
                policy.maxDurationTicks(),
                CycleViewState.CycleStatus.IDLE,
                false,
                new CycleViewState.CycleStopState(UNMATCHED_STOP, "Auto-cycle is disabled on this server.", null),
                CycleViewState.NearestMatchProgress.empty(false)
            );
            this.lastKnownStates.put(villagerUuid, refusedState);
            // stopStateChanged is true because a new stop state was just stored for the villager.
            return new CycleResult(CycleResultStatus.REJECTED, refusedState, tradeViewState, true, false);
        }

        // Compiled only after the policy check; if it throws, no session or state has been stored.
        ConditionNode conditionTree = this.cycleEvaluator.compile(request.conditionTree());
        Optional<CycleViewState> resumedState = request.resumeFromLastStop()
            ? this.lastKnownStateFor(villagerUuid)
            : Optional.empty();
        // Each limit is the lower of policy and request. Example: policy maxRerolls 500 and
        // request 200 give 200. With a resumed count of 200, limitStop ends this start at once.
        CycleSession session = new CycleSession(
            target,
            request.playerUuid(),
            conditionTree,
            request.professionId(),
            policy.tickDelay(),
            Math.min(policy.maxRerolls(), request.cycleSettings().maxRerolls()),
            Math.min(policy.maxDurationTicks(), request.cycleSettings().maxDurationTicks()),
            policy.dynamicRerollsPerTick(),
            policy.rerollsPerTick(),
            request.gameTick(),
            resumedState.map(CycleViewState::rerollsUsed).orElse(0),
            resumedState.map(CycleViewState::elapsedTicks).orElse(0L)
        );
        // or is lazy, so limits are checked only when the offers do not already match.
        Optional<CycleViewState.CycleStopState> stopState = this.cycleEvaluator
            .evaluate(request.previewedOffers(), conditionTree, request.lockedTradeVisibilityAllowed())
            .or(() -> limitStop(session));
        if (stopState.isPresent()) {
            // The new session was never registered; this also drops any session that was still
            // running for the villager.
            this.activeSessions.remove(villagerUuid);
            return this.finish(session, stopState.get(), tradeViewState);
        }
        this.activeSessions.put(villagerUuid, session);
        // stopStateChanged is false because starting leaves the villager's stored stop untouched.
        return new CycleResult(CycleResultStatus.STARTED, session.toViewState(), tradeViewState, false, false);
    }

    /**
     * Offers that match at the moment of the stop end the session with a match stop.
     */
    public CycleResult stop(CycleStopRequest request) {
        Objects.requireNonNull(request, "request");
        CycleSession session = this.activeSessions.get(request.target().villagerUuid());
        if (session == null) {
            // With nothing running, the client gets the villager's last stored view, or an empty
            // idle view.
            return this.inactive(request.target(), request.previewedOffers(), request.lockedTradeVisibilityAllowed());
        }
        // A stop request whose offers already match is reported as a match rather than a plain
        // stop.
        CycleViewState.CycleStopState stopState = this.cycleEvaluator
            .evaluate(request.previewedOffers(), session.conditionTree(), request.lockedTradeVisibilityAllowed())
            .orElseGet(() -> new CycleViewState.CycleStopState(UNMATCHED_STOP, "Auto-cycle stopped.", null));
        return this.stopSession(session, request, stopState);
    }

    /**
     * Ends the session with the given reason; the message is the text shown for it.
     */
    public CycleResult stopWithReason(CycleStopRequest request, CycleViewState.CycleStopState stopState, String message) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(stopState, "stopState");
        Objects.requireNonNull(message, "message");
        CycleSession session = this.activeSessions.get(request.target().villagerUuid());
        if (session == null) {
            return this.inactive(request.target(), request.previewedOffers(), request.lockedTradeVisibilityAllowed());
        }
        // Reason and match come from the given stop; only its text is replaced by message.
        return this.stopSession(
            session,
            request,
            new CycleViewState.CycleStopState(stopState.reason(), message, stopState.match())
        );
    }

    /**
     * Called once per game tick and again after every reroll applied in that tick. Stops when
     * the owner or villager is gone or the villager changed profession, then on a match, then at
     * the reroll or time limit; otherwise asks for a reroll when one is due.
     */
    public CycleResult tick(CycleTickContext context, TradeViewState currentTradeViewState) {
        Objects.requireNonNull(context, "context");
        Objects.requireNonNull(currentTradeViewState, "currentTradeViewState");
        CycleSession session = this.activeSessions.get(context.target().villagerUuid());
        // Unlike inactive, this keeps the caller's trade view instead of building one from offers.
        if (session == null) {
            return new CycleResult(
                CycleResultStatus.INACTIVE,
                this.idleViewState(context.target()),
                currentTradeViewState,
                false,
                false
            );
        }
        // Must run before the checks so that limitStop sees the reroll just applied and the
        // current elapsed time. Example: with maxRerolls 3, the second tick after the third reroll
        // counts it, making rerollsUsed 3, and the session stops before a fourth is asked for.
        session.advanceTo(context.gameTick());
        // Invalidation wins over a match: a villager that matches just as the screen closes still
        // stops as GUI_CLOSED.
        Optional<CycleViewState.CycleStopState> stopState = invalidation(session, context)
            .or(() -> this.cycleEvaluator.evaluate(context.previewedOffers(), session.conditionTree(), context.lockedTradeVisibilityAllowed()))
            .or(() -> limitStop(session));
        if (stopState.isPresent()) {
            // The two-argument remove deletes the entry only while it still maps to this session,
            // so a session put in place by a newer start is kept.
            this.activeSessions.remove(context.target().villagerUuid(), session);
            return this.finish(session, stopState.get(), currentTradeViewState);
        }
        // false while a burst is not yet due under tickDelay; the result is still RUNNING with no
        // reroll.
        boolean rerollRequested = session.requestReroll();
        return new CycleResult(CycleResultStatus.RUNNING, session.toViewState(), currentTradeViewState, false, rerollRequested);
    }

    public Optional<CycleSession> activeSessionFor(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        return Optional.ofNullable(this.activeSessions.get(villagerUuid));
    }

    public Optional<CycleViewState> lastKnownStateFor(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        return Optional.ofNullable(this.lastKnownStates.get(villagerUuid));
    }

    /**
     * A copy, so sessions can be ticked and stopped while it is walked.
     */
    public Collection<CycleSession> activeSessions() {
        // Sessions are looked up again by UUID when ticked, so the copy may hold ones that ended
        // since.
        return List.copyOf(this.activeSessions.values());
    }

    /**
     * Returns whether a running session took the tree.
     */
    public boolean updateConditionTree(UUID villagerUuid, ConditionNode conditionTree) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        Objects.requireNonNull(conditionTree, "conditionTree");
        CycleSession session = this.activeSessions.get(villagerUuid);
        if (session == null) {
            return false;
        }
        // The new tree takes effect on the next evaluate call; counters and burst timing are
        // unchanged.
        session.updateConditionTree(conditionTree);
        return true;
    }

    /**
     * Forgets the villager's session and last state, as when it is removed or changes.
     */
    public void reset(UUID villagerUuid) {
        Objects.requireNonNull(villagerUuid, "villagerUuid");
        this.activeSessions.remove(villagerUuid);
        this.lastKnownStates.remove(villagerUuid);
    }

    public void clear() {
        this.activeSessions.clear();
        this.lastKnownStates.clear();
    }

    private CycleResult stopSession(CycleSession session, CycleStopRequest request, CycleViewState.CycleStopState stopState) {
        // Brings elapsed time up to the request's tick, so the stored view reports how long the
        // session actually ran.
        session.endAt(request.gameTick());
        // Same two-argument remove as in tick, keeping a session that has since replaced this one.
        this.activeSessions.remove(request.target().villagerUuid(), session);
        return this.finish(
            session,
            stopState,
            this.tradeViewState(request.target(), request.previewedOffers(), request.lockedTradeVisibilityAllowed())
        );
    }

    private CycleResult finish(CycleSession session, CycleViewState.CycleStopState stopState, TradeViewState tradeViewState) {
        // The stopped view is inactive with status IDLE, and carries the session's counters for a
        // later resume.
        CycleViewState stoppedState = session.stoppedViewState(stopState);
        // Overwrites any earlier stop, so idle views and resumes always read this latest one.
        this.lastKnownStates.put(session.villager().villagerUuid(), stoppedState);
        return new CycleResult(CycleResultStatus.STOPPED, stoppedState, tradeViewState, true, false);
    }

    /**
     * Builds a fresh trade view from the request's offers, with locked rows filtered out as
     * everywhere else here.
     */
    private CycleResult inactive(VillagerTarget target, List<OfferSnapshot> previewedOffers, boolean lockedTradeVisibilityAllowed) {
        return new CycleResult(
            CycleResultStatus.INACTIVE,
            this.idleViewState(target),
            this.tradeViewState(target, previewedOffers, lockedTradeVisibilityAllowed),
            false,
            false
        );
    }

    private CycleViewState idleViewState(VillagerTarget target) {
        // The fallback has zero counters and limits and a null stop, for a villager with no stored
        // state.
        return this.lastKnownStateFor(target.villagerUuid()).orElseGet(() -> new CycleViewState(
            target,
            false,
            0,
            0L,
            0,
            false,
            0,
            0,
            0L,
            CycleViewState.CycleStatus.IDLE,
            false,
            null,
            CycleViewState.NearestMatchProgress.empty(false)
        ));
    }

    private TradeViewState tradeViewState(VillagerTarget target, List<OfferSnapshot> previewedOffers, boolean lockedTradeVisibilityAllowed) {
        // Locked offers are dropped from the list; whether locked trades show is left to the sync
        // service through the visibility flag and the locked-trade cache.
        return this.tradeViewSyncService.buildTradeViewState(
            target,
            previewedOffers.stream().filter(offer -> !offer.isLocked()).toList(),
            lockedTradeVisibilityAllowed,
            false,
            this.lockedTradeCacheService
        );
    }

    private static Optional<CycleViewState.CycleStopState> invalidation(CycleSession session, CycleTickContext context) {
        // The owner going offline is checked first, so it wins over a closed screen, which would
        // otherwise give GUI_CLOSED.
        if (!context.ownerOnline()) {
            return unmatchedStop("Auto-cycle stopped because its owner went offline.");
        }
        // GUI_CLOSED is the only stop in this method that does not use UNMATCHED_STOP.
        if (!context.ownerViewing()) {
            return Optional.of(new CycleViewState.CycleStopState(
                CycleViewState.CycleStopReason.GUI_CLOSED,
                "Auto-cycle stopped because the trade screen was closed.",
                null
            ));
        }
        if (!context.villagerLoaded() || !context.villagerAlive()) {
            return unmatchedStop("Auto-cycle stopped because the villager is no longer available.");
        }
        // The session's profession id is never null, so a null id in the context counts as a
        // change of profession.
        if (!session.professionId().equals(context.professionId())) {
            return unmatchedStop("Auto-cycle stopped because the villager changed profession.");
        }
        return Optional.empty();
    }

    private static Optional<CycleViewState.CycleStopState> limitStop(CycleSession session) {
        // Checked before time, so when both limits are hit the message names the reroll count.
        if (session.rerollsUsed() >= session.maxRerolls()) {
            return unmatchedStop("Auto-cycle stopped after " + session.rerollsUsed() + " rerolls without a match.");
        }
        // Elapsed time includes resumed ticks. Example: 300 resumed ticks, a start at tick 1000
        // and a limit of 1200 stop the session at tick 1900.
        if (session.elapsedTicks() >= session.maxDurationTicks()) {
            return unmatchedStop("Auto-cycle stopped at its time limit of " + session.maxDurationTicks() + " ticks without a match.");
        }
        return Optional.empty();
    }

    private static Optional<CycleViewState.CycleStopState> unmatchedStop(String message) {
        return Optional.of(new CycleViewState.CycleStopState(UNMATCHED_STOP, message, null));
    }
}
