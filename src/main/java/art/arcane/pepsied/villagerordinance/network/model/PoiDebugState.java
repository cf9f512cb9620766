package art.arcane.pepsied.villagerordinance.network.model;

import java.util.List;
import java.util.Objects;

/**
 * What the POI panel shows for one villager: its job site and bed links, why it cannot restock,
 * and the actions the viewer may take. Actions keep their order.
 */
public record PoiDebugState(
    VillagerTarget villager,
    boolean hasValidJobSite,
    boolean workstationMatchesProfession,
    String workstationOwnerDescription,
    String linkedBedDescription,
    String restockFailureReason,
    String professionDebugText,
    List<PoiAction> availableActions
) {
    /**
     * All four texts must be non-null even when there is nothing to report. The two booleans are
     * not checked against each other.
     */
    public PoiDebugState {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(workstationOwnerDescription, "workstationOwnerDescription");
        Objects.requireNonNull(linkedBedDescription, "linkedBedDescription");
        Objects.requireNonNull(restockFailureReason, "restockFailureReason");
        Objects.requireNonNull(professionDebugText, "professionDebugText");
        // The copy keeps the given order, which is the order the actions are offered in. Null
        // entries throw.
        availableActions = List.copyOf(Objects.requireNonNull(availableActions, "availableActions"));
    }

    /**
     * Sent by constant name.
     */
    public enum PoiAction {
        FORCE_UNLINK_WORKSTATION,
        FORCE_RESCAN,
        REEVALUATE_POI,
        FORCE_UNLINK_BED
    }
}
