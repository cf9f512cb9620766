package art.arcane.pepsied.villagerordinance.network.model;

import java.util.List;
import java.util.Objects;

/**
 * The server's answer to one village trade browser request, matched to it by requestId.
 */
public record VillageTradeBrowserState(
    long requestId,
    int radius,
    int maxRadius,
    List<VillageTradeBrowserEntry> entries
) {
    /**
     * radius and maxRadius are not checked. Only the entries list is null-checked and copied.
     */
    public VillageTradeBrowserState {
        entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
    }
}
