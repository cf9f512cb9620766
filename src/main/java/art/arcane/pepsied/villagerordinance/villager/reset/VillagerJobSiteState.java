package art.arcane.pepsied.villagerordinance.villager.reset;

/**
 * Whether a villager is linked to a job site, and whether its brain holds a job site memory.
 */
public record VillagerJobSiteState(
    boolean jobSiteLinked,
    boolean jobSiteMemoryPresent
) {
    /**
     * Both false: no link and no job site memory.
     */
    public static VillagerJobSiteState unlinked() {
        return new VillagerJobSiteState(false, false);
    }
}
