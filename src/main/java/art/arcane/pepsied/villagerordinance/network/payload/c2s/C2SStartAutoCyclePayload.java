/*
 * A client-to-server request that starts an auto-cycle. It bundles the villager target, its
 * condition tree, the cycle settings and the resume flag into one packet.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.CycleSettings;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Starts an auto-cycle on the villager with the given profile; resumeFromLastStop carries on from
 * the last run's counters.
 */
public record C2SStartAutoCyclePayload(
    VillagerTarget villager,
    ConditionTreePayload conditionTree,
    CycleSettings cycleSettings,
    boolean resumeFromLastStop
) implements ClientToServerPayload {
    /**
     * All three object components are required. Each check throws NullPointerException naming the
     * missing component, testing villager first, then conditionTree, then cycleSettings, so only
     * the first null one is reported.
     */
    public C2SStartAutoCyclePayload {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(conditionTree, "conditionTree");
        Objects.requireNonNull(cycleSettings, "cycleSettings");
    }

    @Override
    public String packetId() {
        return "c2s_start_auto_cycle";
    }
}
