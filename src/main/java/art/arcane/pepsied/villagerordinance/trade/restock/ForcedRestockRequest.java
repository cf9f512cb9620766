package art.arcane.pepsied.villagerordinance.trade.restock;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;
import java.util.UUID;

/**
 * What the restock decision needs about one villager on one tick: the game's own restock verdicts,
 * its job site, and its offer and restock counters. dayTime is the overworld clock, whose day
 * number (dayTime / 24000) bounds the daily restock count.
 */
public record ForcedRestockRequest(
    VillagerTarget target,
    UUID actingPlayerUuid,
    String professionId,
    long gameTick,
    long dayTime,
    boolean vanillaShouldRestock,
    boolean vanillaAllowedToRestock,
    boolean hasValidJobSite,
    boolean workstationMatchesProfession,
    boolean jobSiteMemoryPresent,
    VillagerTradeRuntimeState tradeState
) {
    /**
     * Identity fields and tradeState are required; both clocks must be non-negative, since the
     * service divides dayTime into days and subtracts from gameTick.
     */
    public ForcedRestockRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(actingPlayerUuid, "actingPlayerUuid");
        Objects.requireNonNull(professionId, "professionId");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        if (dayTime < 0L) {
            throw new IllegalArgumentException("dayTime must be >= 0");
        }
        Objects.requireNonNull(tradeState, "tradeState");
    }

    /**
     * A villager at a job site whose workstation suits its profession; only such a villager
     * restocks by working in the game's own rules.
     */
    public boolean worksAtMatchingWorkstation() {
        // All three must hold: a job site memory without a valid site, or a valid site of the
        // wrong kind, does not count.
        return this.jobSiteMemoryPresent && this.hasValidJobSite && this.workstationMatchesProfession;
    }
}
