package art.arcane.pepsied.villagerordinance.villager.reset;

import java.util.Objects;

/**
 * Everything a detrain looks at or resets on one villager: age, profession and level, trade
 * progress, job site and social standing.
 */
public record VillagerDetrainState(
    boolean adult,
    String professionId,
    int professionLevel,
    VillagerTradeProgressState tradeProgress,
    VillagerJobSiteState jobSite,
    VillagerSocialState social
) {
    public static final String UNEMPLOYED_PROFESSION_ID = "minecraft:none";
    public static final String NITWIT_PROFESSION_ID = "minecraft:nitwit";

    public VillagerDetrainState {
        Objects.requireNonNull(professionId, "professionId");
        // Level 1 is the lowest and detrained() resets to it, so a lower raw level must be clamped
        // by the caller.
        if (professionLevel < 1) {
            throw new IllegalArgumentException("professionLevel must be >= 1");
        }
        Objects.requireNonNull(tradeProgress, "tradeProgress");
        Objects.requireNonNull(jobSite, "jobSite");
        Objects.requireNonNull(social, "social");
    }

    public boolean unemployed() {
        return UNEMPLOYED_PROFESSION_ID.equals(this.professionId);
    }

    public boolean nitwit() {
        return NITWIT_PROFESSION_ID.equals(this.professionId);
    }

    /**
     * The same villager with no profession, back at level 1 with no trade progress and no job
     * site; its age and social standing are kept.
     */
    public VillagerDetrainState detrained() {
        // A new record; the original is left as it is, so a refused detrain can still return it.
        return new VillagerDetrainState(
            this.adult,
            UNEMPLOYED_PROFESSION_ID,
            1,
            VillagerTradeProgressState.untrained(),
            VillagerJobSiteState.unlinked(),
            this.social
        );
    }
}
