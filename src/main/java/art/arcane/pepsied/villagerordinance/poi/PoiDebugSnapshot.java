package art.arcane.pepsied.villagerordinance.poi;

import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A villager's job site and bed links as read on the server, with the POI actions that apply to
 * it. The actions keep the order they were added in.
 */
public record PoiDebugSnapshot(
    VillagerTarget target,
    boolean hasValidJobSite,
    boolean workstationMatchesProfession,
    String workstationOwnerDescription,
    String linkedBedDescription,
    String restockFailureReason,
    String professionDebugText,
    Set<PoiDebugState.PoiAction> supportedActions
) {
    public PoiDebugSnapshot {
        // Only the target and the text fields are null-checked. Any of the strings may be empty.
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(workstationOwnerDescription, "workstationOwnerDescription");
        Objects.requireNonNull(linkedBedDescription, "linkedBedDescription");
        Objects.requireNonNull(restockFailureReason, "restockFailureReason");
        Objects.requireNonNull(professionDebugText, "professionDebugText");
        // Set.copyOf would lose the order, so the actions are copied into an unmodifiable
        // LinkedHashSet.
        supportedActions = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(supportedActions, "supportedActions")));
    }
}
