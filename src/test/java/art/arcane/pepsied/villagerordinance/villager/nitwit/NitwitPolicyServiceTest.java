/*
 * Tests NitwitPolicyService.apply, which decides whether a nitwit becomes unemployed under a
 * NitwitPolicy. The two policy switches act separately: the first converts nitwits that already
 * exist, and the second acts only on nitwits that are appearing. Each result carries a status, a
 * converted flag and the resulting villager state.
 */
package art.arcane.pepsied.villagerordinance.villager.nitwit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.villager.nitwit.NitwitPolicyResult.Status;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class NitwitPolicyServiceTest {
    private static final VillagerTarget TARGET =
            new VillagerTarget(new UUID(1L, 2L), 7, new VillagerTarget.WorldPosition("minecraft:overworld", 0, 64, 0));
    /**
     * A nitwit at level 0, which conversion raises to level 1.
     */
    private static final VillagerNitwitState BABY_NITWIT = new VillagerNitwitState(false, "minecraft:nitwit", 0);

    private final NitwitPolicyService service = new NitwitPolicyService();

    private NitwitPolicyResult apply(VillagerNitwitState state, boolean appearing, NitwitPolicy policy) {
        // The appearing value fills both boolean slots of the request, and every request uses the
        // spawn-or-join hook at tick 5.
        return service.apply(new NitwitPolicyRequest(TARGET, NitwitPolicyHook.SPAWN_OR_JOIN_WORLD, 5L, state, appearing, appearing), policy);
    }

    @Test
    void convertsNitwitsToUnemployedKeepingAgeAndAValidLevel() {
        NitwitPolicyResult existing = apply(BABY_NITWIT, false, new NitwitPolicy(true, false));
        // The first flag stays false, the profession becomes none, and level 0 is raised to 1.
        assertEquals(new NitwitPolicyResult(Status.CONVERTED_EXISTING, true, new VillagerNitwitState(false, "minecraft:none", 1)), existing);

        NitwitPolicyResult prevented = apply(BABY_NITWIT, true, new NitwitPolicy(false, true));
        assertEquals(Status.PREVENTED_NEW, prevented.status());
        assertEquals("minecraft:none", prevented.villagerState().professionId());
    }

    @Test
    void leavesEveryOtherVillagerAsItIs() {
        // Prevention only acts on a nitwit that is appearing, so a nitwit loaded from disk stays.
        assertEquals(new NitwitPolicyResult(Status.UNCHANGED, false, BABY_NITWIT), apply(BABY_NITWIT, false, new NitwitPolicy(false, true)));
        // Spawn hooks ask about every villager; only nitwits are converted.
        assertFalse(apply(new VillagerNitwitState(true, "minecraft:farmer", 2), true, new NitwitPolicy(true, true)).converted());
    }
}
