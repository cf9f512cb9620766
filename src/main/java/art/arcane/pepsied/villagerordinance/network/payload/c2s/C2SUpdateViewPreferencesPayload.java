package art.arcane.pepsied.villagerordinance.network.payload.c2s;

import art.arcane.pepsied.villagerordinance.network.ClientToServerPayload;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * Tells the server which panels the client shows for the villager, so it sends only those.
 */
public record C2SUpdateViewPreferencesPayload(
    VillagerTarget villager,
    boolean overlayVisible,
    boolean infoVisible,
    boolean poiVisible,
    boolean inspectionActive
) implements ClientToServerPayload {
    /**
     * All four flags go out on every update, so each one states every panel, not only the one that
     * changed.
     */
    public C2SUpdateViewPreferencesPayload {
        Objects.requireNonNull(villager, "villager");
    }

    @Override
    public String packetId() {
        return "c2s_update_view_preferences";
    }
}
