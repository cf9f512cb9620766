/*
 * A client-to-server message that replaces the condition tree for the targeted villager. Both the
 * target and the new tree are required at construction, so a null tree cannot be sent as a way to
 * clear it.
 */
package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.ConditionTreePayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Replaces the condition profile the villager's cycle tests against.
 */
public record C2SUpdateConditionTreePayload(
    VillagerTarget villager,
    ConditionTreePayload conditionTree
) implements ClientToServerPayload {
    public C2SUpdateConditionTreePayload {
        Objects.requireNonNull(villager, "villager");
        // Checked after villager, so when both are null the message names villager.
        Objects.requireNonNull(conditionTree, "conditionTree");
    }

    @Override
    public String packetId() {
        return "c2s_update_condition_tree";
    }
}
