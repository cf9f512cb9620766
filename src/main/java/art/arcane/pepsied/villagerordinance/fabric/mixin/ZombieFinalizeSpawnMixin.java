/*
 * After a zombie finishes Zombie.finalizeSpawn, this mixin passes it and its spawn reason to
 * ZombieVillagerSpawnHandler.markFreshSpawnCandidate. Injecting at TAIL means the vanilla
 * finalization has already run, and the returned spawn data is left unchanged.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

import art.arcane.pepsied.villagerordinance.villager.hook.ZombieVillagerSpawnHandler;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.ServerLevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Zombie.class)
abstract class ZombieFinalizeSpawnMixin {
    @Inject(method = "finalizeSpawn", at = @At("TAIL"))
    private void villagerOrdinance$markFreshZombieSpawnCandidate(
            ServerLevelAccessor level,
            DifficultyInstance difficulty,
            EntitySpawnReason spawnType,
            SpawnGroupData spawnData,
            CallbackInfoReturnable<SpawnGroupData> cir
    ) {
        // The spawn reason lets the handler tell spawn sources apart. Any Zombie subclass whose
        // finalizeSpawn reaches this method also gets marked.
        ZombieVillagerSpawnHandler.markFreshSpawnCandidate((Zombie) (Object) this, spawnType);
    }
}
