package art.arcane.pepsied.villagerordinance.villager.nitwit;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

/**
 * One villager at one hook. newNitwitWouldAppear says the hook is bringing a nitwit into play, and
 * preventionAllowed that this hook may stop it; a villager loaded from disk passes false for both.
 */
public record NitwitPolicyRequest(
    VillagerTarget target,
    NitwitPolicyHook hook,
    long gameTick,
    VillagerNitwitState villagerState,
    boolean newNitwitWouldAppear,
    boolean preventionAllowed
) {
    /**
     * Only target, hook and villagerState are checked; the two flags are taken as given, and
     * prevention needs both true.
     */
    public NitwitPolicyRequest {
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(hook, "hook");
        if (gameTick < 0L) {
            throw new IllegalArgumentException("gameTick must be >= 0");
        }
        Objects.requireNonNull(villagerState, "villagerState");
    }
}
