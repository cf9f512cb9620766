package art.arcane.pepsied.villagerordinance.villager.nitwit;

import java.util.Objects;

/**
 * A villager's age, profession and level as the nitwit policy sees them; the level is the raw
 * value read from the villager.
 */
public record VillagerNitwitState(
    boolean adult,
    String professionId,
    int professionLevel
) {
    public static final String NITWIT_PROFESSION_ID = "minecraft:nitwit";
    public static final String UNEMPLOYED_PROFESSION_ID = "minecraft:none";

    /**
     * The level is not checked, since it is the raw value; asUnemployed raises it to at least 1.
     */
    public VillagerNitwitState {
        Objects.requireNonNull(professionId, "professionId");
    }

    /**
     * Exact match on the namespaced id.
     */
    public boolean isNitwit() {
        return NITWIT_PROFESSION_ID.equals(this.professionId);
    }

    /**
     * The same villager with no profession, so it can take a job; the level is kept, but never
     * below 1.
     */
    public VillagerNitwitState asUnemployed() {
        return new VillagerNitwitState(this.adult, UNEMPLOYED_PROFESSION_ID, Math.max(1, this.professionLevel));
    }
}
