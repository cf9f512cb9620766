package art.arcane.pepsied.villagerordinance.poi;

import art.arcane.pepsied.villagerordinance.network.model.PoiDebugState;

import java.util.Objects;

/**
 * A player's request to run one POI action on the villager the snapshot was taken of.
 */
public record PoiActionRequest(
    long gameTick,
    PoiDebugSnapshot snapshot,
    PoiDebugState.PoiAction action
) {
    public PoiActionRequest {
        // Tick 0 is accepted; only a negative tick is refused.
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        Objects.requireNonNull(snapshot, "snapshot");
        // The action is not checked against the snapshot here; PoiDebugService.applyAction does
        // that.
        Objects.requireNonNull(action, "action");
    }
}
