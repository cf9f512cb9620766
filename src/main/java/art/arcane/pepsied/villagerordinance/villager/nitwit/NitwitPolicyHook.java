package art.arcane.pepsied.villagerordinance.villager.nitwit;

/**
 * When the nitwit policy is consulted: a villager loaded from disk, a villager newly spawned or
 * joining the world, or a baby growing up.
 */
public enum NitwitPolicyHook {
    /**
     * A loaded villager is not new, so only the conversion switch can act here.
     */
    CHUNK_OR_ENTITY_LOAD,
    SPAWN_OR_JOIN_WORLD,
    MATURATION
}
