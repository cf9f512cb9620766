/*
 * Runs a two-step spawn path. markFreshSpawnCandidate tags zombies and zombie villagers whose
 * spawn reason the policy accepts. normalizeFreshSpawnCandidate later consumes the tag, rolls
 * through the policy whether the mob should be a zombie villager, and converts it to the other
 * type when the roll disagrees. The tag on the entity is the only state carried between the two
 * calls.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Objects;

import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.zombie.Zombie;

public final class ZombieVillagerSpawnHandler {
    private static final String FRESH_SPAWN_CANDIDATE_TAG = "villager_ordinance_zombie_spawn_candidate";

    private ZombieVillagerSpawnHandler() {
    }

    /**
     * Other entity types and unsupported spawn reasons are left untagged, so the later call leaves
     * them unchanged.
     */
    public static void markFreshSpawnCandidate(Zombie zombie, EntitySpawnReason spawnType) {
        Objects.requireNonNull(zombie, "zombie");
        Objects.requireNonNull(spawnType, "spawnType");
        if (!isSupportedZombieType(zombie) || !currentPolicy().supportsSpawnType(spawnType)) {
            return;
        }

        zombie.addTag(FRESH_SPAWN_CANDIDATE_TAG);
    }

    /**
     * Returns the same zombie when on the client, of an unsupported type, or untagged. Otherwise
     * it returns the converted mob, or the original if conversion yields null.
     */
    public static Zombie normalizeFreshSpawnCandidate(Zombie zombie) {
        Objects.requireNonNull(zombie, "zombie");
        if (zombie.level().isClientSide()
                || !isSupportedZombieType(zombie)
                || !zombie.entityTags().contains(FRESH_SPAWN_CANDIDATE_TAG)) {
            return zombie;
        }

        // The tag is removed before rolling, so a second call on the same entity changes nothing.
        zombie.removeTag(FRESH_SPAWN_CANDIDATE_TAG);
        boolean shouldBeZombieVillager = currentPolicy().shouldSpawnAsZombieVillager(zombie.getRandom());
        if (shouldBeZombieVillager && zombie.getType() == EntityType.ZOMBIE_VILLAGER) {
            return zombie;
        }
        if (!shouldBeZombieVillager && zombie.getType() == EntityType.ZOMBIE) {
            return zombie;
        }

        Zombie converted;
        if (shouldBeZombieVillager) {
            converted = zombie.convertTo(
                    EntityType.ZOMBIE_VILLAGER,
                    ConversionParams.single(zombie, true, zombie.canPickUpLoot()),
                    convertedMob -> { }
            );
        } else {
            converted = zombie.convertTo(
                    EntityType.ZOMBIE,
                    ConversionParams.single(zombie, true, zombie.canPickUpLoot()),
                    convertedMob -> { }
            );
        }

        if (converted == null) {
            return zombie;
        }

        // Copies attributes and behaviour flags onto the new mob. Health is capped at the new
        // maximum; for example, 30 health on a mob with a maximum of 20 becomes 20.
        converted.getAttributes().assignAllValues(zombie.getAttributes());
        converted.setCanPickUpLoot(zombie.canPickUpLoot());
        converted.setLeftHanded(zombie.isLeftHanded());
        converted.setAggressive(zombie.isAggressive());
        converted.setCanBreakDoors(zombie.canBreakDoors());
        converted.setHealth(Math.min(zombie.getHealth(), converted.getMaxHealth()));
        return converted;
    }

    private static boolean isSupportedZombieType(Zombie zombie) {
        return zombie.getType() == EntityType.ZOMBIE || zombie.getType() == EntityType.ZOMBIE_VILLAGER;
    }

    private static ZombieVillagerSpawnPolicy currentPolicy() {
        return ZombieVillagerSpawnPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay());
    }
}
