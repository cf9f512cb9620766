package art.arcane.pepsied.villagerordinance.villager.nitwit;

import java.util.Objects;

/**
 * Decides whether a nitwit becomes an unemployed villager. Only nitwits are ever converted, so a
 * hook may ask about any villager; the caller writes the answer onto the villager.
 */
public final class NitwitPolicyService {
    public NitwitPolicyResult apply(NitwitPolicyRequest request, NitwitPolicy policy) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(policy, "policy");
        VillagerNitwitState state = request.villagerState();
        if (!state.isNitwit()) {
            return new NitwitPolicyResult(NitwitPolicyResult.Status.UNCHANGED, false, state);
        }
        // Checked first, so with both switches on a new nitwit is reported as CONVERTED_EXISTING,
        // not PREVENTED_NEW.
        if (policy.convertExistingNitwitsToUnemployed()) {
            return new NitwitPolicyResult(NitwitPolicyResult.Status.CONVERTED_EXISTING, true, state.asUnemployed());
        }
        // All three are needed; a hook that may not prevent leaves a new nitwit as it is.
        if (policy.preventNewNitwits() && request.newNitwitWouldAppear() && request.preventionAllowed()) {
            return new NitwitPolicyResult(NitwitPolicyResult.Status.PREVENTED_NEW, true, state.asUnemployed());
        }
        return new NitwitPolicyResult(NitwitPolicyResult.Status.UNCHANGED, false, state);
    }
}
