package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Asks to roll the villager back to its nearest match for the profile, or to forget that match
 * when clearRequested.
 */
public record C2SRequestNearestMatchRollbackPayload(
    VillagerTarget villager,
    ConditionTreePayload conditionTree,
    boolean clearRequested
) implements ClientToServerPayload {
    /**
     * The condition tree is required even when clearRequested is set, so a clear still has to send
     * the profile it refers to.
     */
    public C2SRequestNearestMatchRollbackPayload {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(conditionTree, "conditionTree");
    }

    @Override
    public String packetId() {
        return "c2s_request_nearest_match_rollback";
    }
}
