package art.arcane.pepsied.villagerordinance.trade.restock;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Decides, each tick a villager has a sold-out offer, whether to restock it now. The caller runs
 * the game's restock when the answer is APPLIED; this service only keeps, per villager, when it
 * last forced one and how many it forced on that day.
 */
public final class ForcedRestockService {
    private static final long TICKS_PER_DAY = 24000L;

    /**
     * Holds only the last APPLIED decision per villager; entries go only through reset or clear.
     */
    private final Map<UUID, ForcedRestocks> forcedRestocks = new ConcurrentHashMap<>();

    public ForcedRestockResult apply(ForcedRestockRequest request, ForcedRestockPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        if (!policy.enabled()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.DISABLED);
        }
        VillagerTradeRuntimeState tradeState = request.tradeState();
        if (!tradeState.hasExhaustedOffers()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.NOTHING_EXHAUSTED);
        }
        // With a workstation required, a villager without a matching one never reaches the vanilla
        // check below.
        if (policy.requireMatchingWorkstation() && !request.worksAtMatchingWorkstation()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.NO_MATCHING_WORKSTATION);
        }
        // A villager the game itself will restock at its next work session is left to the game.
        if (request.vanillaShouldRestock() && request.worksAtMatchingWorkstation()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.VANILLA_WILL_RESTOCK);
        }

        UUID villagerUuid = request.target().villagerUuid();
        // Example: dayTime 50000 falls on day 2 (50000 / 24000).
        long day = request.dayTime() / TICKS_PER_DAY;
        ForcedRestocks previous = forcedRestocks.get(villagerUuid);
        // The last restock is whichever came later, the game's own or one forced here.
        long lastRestockGameTick = previous == null
                ? tradeState.lastRestockGameTick()
                : Math.max(tradeState.lastRestockGameTick(), previous.lastGameTick());
        // A last tick of 0 reads as never restocked, so the cooldown is skipped. Example: interval
        // 1200, last 5000, now 5800 gives COOLDOWN.
        if (lastRestockGameTick > 0L && request.gameTick() - lastRestockGameTick < policy.minimumTicksBetweenRestocks()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.COOLDOWN);
        }
        // The game's daily count includes forced restocks, since the caller runs the game's own
        // restock; the count kept here covers a day the game has not rolled over yet.
        int forcedToday = previous != null && previous.day() == day ? previous.countOnDay() : 0;
        // Taking the larger avoids counting a forced restock twice: 2 used by the game and 2
        // forced today, with a limit of 3, still allow one more.
        if (Math.max(tradeState.dailyRestocksUsed(), forcedToday) >= policy.maximumRestocksPerDay()) {
            return ForcedRestockResult.of(ForcedRestockResult.Status.DAILY_LIMIT_REACHED);
        }

        // Only an APPLIED answer is recorded, so refused ticks neither start a cooldown nor use up
        // the day.
        forcedRestocks.put(villagerUuid, new ForcedRestocks(request.gameTick(), day, forcedToday + 1));
        return ForcedRestockResult.of(ForcedRestockResult.Status.APPLIED);
    }

    /**
     * Drops the villager's cooldown and daily count, so a new profession starts with no
     * forced-restock history.
     */
    public void reset(UUID villagerUuid) {
        forcedRestocks.remove(Objects.requireNonNull(villagerUuid, "villagerUuid"));
    }

    public void clear() {
        forcedRestocks.clear();
    }

    private record ForcedRestocks(long lastGameTick, long day, int countOnDay) {
    }
}
