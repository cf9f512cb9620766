/*
 * Immutable capture of one villager's live trading state: the entity, its target, profession,
 * highest unlocked tier, visible and previewed offers, POI debug data and detrain state, used when
 * scoring offers against condition trees.
 */
package art.arcane.pepsied.villagerordinance.network.server;

import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.offer.OfferSnapshot;
import art.arcane.pepsied.villagerordinance.poi.PoiDebugSnapshot;
import art.arcane.pepsied.villagerordinance.villager.reset.VillagerDetrainState;

import java.util.List;
import java.util.Objects;

import net.minecraft.world.entity.npc.villager.Villager;

record LiveVillagerSnapshot(Villager villager,
                            VillagerTarget target,
                            String professionId,
                            int highestUnlockedTier,
                            List<OfferSnapshot> visibleOffers,
                            List<OfferSnapshot> previewedOffers,
                            PoiDebugSnapshot poiDebugSnapshot,
                            VillagerDetrainState detrainState) {
    /**
     * Every reference component is checked for null. highestUnlockedTier is a primitive and is not
     * range-checked here. List.copyOf stores unmodifiable copies of both offer lists and throws on
     * a null list or a null element.
     */
    LiveVillagerSnapshot {
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(target, "target");
        Objects.requireNonNull(professionId, "professionId");
        visibleOffers = List.copyOf(visibleOffers);
        previewedOffers = List.copyOf(previewedOffers);
        Objects.requireNonNull(poiDebugSnapshot, "poiDebugSnapshot");
        Objects.requireNonNull(detrainState, "detrainState");
    }
}
