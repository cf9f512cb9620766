package art.arcane.pepsied.villagerordinance.network.model;

import art.arcane.pepsied.villagerordinance.offer.ItemStackSnapshot;

import java.util.List;
import java.util.Objects;

/**
 * What the info panel shows for one villager: breeding, work and restock status, iron golem
 * notes, the viewer's reputation and price breakdown, and the villager's inventory.
 */
public record VillagerInfoState(
    VillagerTarget villager,
    boolean willingToBreed,
    long breedingCooldownSeconds,
    long babyGrowthSeconds,
    List<String> missingBreedingRequirements,
    boolean canWorkAtWorkstation,
    String workstationStatus,
    long restockTimerSeconds,
    String restockStatus,
    List<String> ironGolemInfoLines,
    int playerReputation,
    List<String> playerGossipLines,
    List<String> pricingBreakdownLines,
    List<ItemStackSnapshot> inventorySlots,
    boolean emptyInventoryActionEnabled,
    boolean pickupActionEnabled
) {
    private static final String NO_INFO = "No villager info synced.";

    /**
     * The lists go through List.copyOf, so later changes to the caller's lists never reach this
     * state, and a null entry in any list throws here.
     */
    public VillagerInfoState {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(workstationStatus, "workstationStatus");
        Objects.requireNonNull(restockStatus, "restockStatus");
        missingBreedingRequirements = List.copyOf(Objects.requireNonNull(missingBreedingRequirements, "missingBreedingRequirements"));
        ironGolemInfoLines = List.copyOf(Objects.requireNonNull(ironGolemInfoLines, "ironGolemInfoLines"));
        playerGossipLines = List.copyOf(Objects.requireNonNull(playerGossipLines, "playerGossipLines"));
        pricingBreakdownLines = List.copyOf(Objects.requireNonNull(pricingBreakdownLines, "pricingBreakdownLines"));
        inventorySlots = List.copyOf(Objects.requireNonNull(inventorySlots, "inventorySlots"));
    }

    /**
     * A state with nothing known yet, for a villager whose info is hidden or not synced.
     */
    public static VillagerInfoState empty(VillagerTarget villager) {
        return unavailable(villager, NO_INFO);
    }

    /**
     * A state with nothing known, whose status lines say why.
     */
    public static VillagerInfoState unavailable(VillagerTarget villager, String message) {
        Objects.requireNonNull(message, "message");
        // Both status lines carry the message, every timer and count is zero and both actions are
        // off, so the panel shows why instead of stale numbers.
        return new VillagerInfoState(
            villager,
            false,
            0L,
            0L,
            List.of(),
            false,
            message,
            0L,
            message,
            List.of(),
            0,
            List.of(),
            List.of(),
            List.of(),
            false,
            false
        );
    }
}
