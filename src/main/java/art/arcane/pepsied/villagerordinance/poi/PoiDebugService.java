package art.arcane.pepsied.villagerordinance.poi;

import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;

import java.util.List;
import java.util.Objects;

/**
 * Turns a villager's POI snapshot into the panel state and gates POI actions. It never touches the
 * villager: the caller runs an action this service allows.
 */
public final class PoiDebugService {
    public PoiDebugState buildState(PoiDebugSnapshot snapshot, PoiDebugPolicy policy) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(policy, "policy");
        // With actions off, the state lists no actions, and the rest of the panel is filled as
        // usual.
        return new PoiDebugState(
            snapshot.target(),
            snapshot.hasValidJobSite(),
            snapshot.workstationMatchesProfession(),
            snapshot.workstationOwnerDescription(),
            snapshot.linkedBedDescription(),
            snapshot.restockFailureReason(),
            snapshot.professionDebugText(),
            // List.copyOf keeps the snapshot's action order.
            policy.actionsEnabled() ? List.copyOf(snapshot.supportedActions()) : List.of()
        );
    }

    /**
     * An action runs only when the policy allows actions and it applies to this villager, for
     * example unlinking a bed needs a linked bed.
     */
    public PoiActionResult applyAction(PoiActionRequest request, PoiDebugPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        // The policy is checked first, so a server with actions off gives the same refusal for
        // every action.
        if (!policy.actionsEnabled()) {
            return new PoiActionResult(false, "POI actions are disabled on this server.");
        }
        // Checked against the snapshot carried in the request, not against a fresh read of the
        // villager.
        if (!request.snapshot().supportedActions().contains(request.action())) {
            return new PoiActionResult(false, actionLabel(request.action()) + " does not apply to this villager.");
        }
        return new PoiActionResult(true, actionLabel(request.action()) + " applied.");
    }

    private static String actionLabel(PoiDebugState.PoiAction action) {
        // The switch covers every constant with no default, so adding an action without a label
        // fails to compile.
        return switch (action) {
            case FORCE_UNLINK_WORKSTATION -> "Unlink workstation";
            case FORCE_RESCAN -> "POI rescan";
            case REEVALUATE_POI -> "POI re-evaluation";
            case FORCE_UNLINK_BED -> "Unlink bed";
        };
    }
}
