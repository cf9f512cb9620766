package art.arcane.pepsied.villagerordinance.config;

/**
 * How an offer's demand is reset when its villager restocks. Positive demand raises the price and
 * negative demand lowers it.
 */
public enum RestockDemandResetMode {
    RESET_TO_ZERO {
        @Override
        public int apply(int currentDemand) {
            // This also wipes a discount from negative demand.
            return 0;
        }
    },
    // Drops only the price rise, so a discount from negative demand stays.
    CLEAR_POSITIVE_ONLY {
        @Override
        public int apply(int currentDemand) {
            // A demand of 5 becomes 0; a demand of -3 stays -3.
            return Math.min(0, currentDemand);
        }
    };

    public abstract int apply(int currentDemand);
}
