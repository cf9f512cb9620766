package art.arcane.pepsied.villagerordinance.poi;

import java.util.Objects;

/**
 * Whether a POI action may run, with the message shown to the player either way.
 */
public record PoiActionResult(boolean actionApplied, String message) {
    public PoiActionResult {
        // Refusals carry a message too, so it is never null.
        Objects.requireNonNull(message, "message");
    }
}
