/*
 * Outcomes of a detrain request; only APPLIED changes the villager.
 */
package art.arcane.pepsied.villagerordinance.villager.reset;

public enum DetrainStatus {
    APPLIED,
    DISABLED,
    ALREADY_UNEMPLOYED,
    NITWIT
}
