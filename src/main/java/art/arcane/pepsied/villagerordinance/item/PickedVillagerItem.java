/*
 * Turns a stack carrying a captured villager back into a live villager next to the clicked block
 * face. useOn reads VillagerPickupItemData from the stack and, on the server only, builds the
 * villager from its saved tag. If there is room, it adds the villager, passes the persistent state
 * rebound to the new villager's UUID to the packet handlers, plays a sound and removes the item.
 * getName labels the stack with the stored villager's name when the data can be read.
 */
package art.arcane.pepsied.villagerordinance.item;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.network.VillagerOrdinancePacketHandlers;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

public class PickedVillagerItem extends Item {
    public PickedVillagerItem(Item.Properties properties) {
        // Each stack holds one villager's data, which is why a successful placement by a player
        // empties the whole hand slot.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // A spawner block is refused before any stored data is read.
        if (level.getBlockState(context.getClickedPos()).is(Blocks.SPAWNER)) {
            return InteractionResult.FAIL;
        }

        ItemStack stack = context.getItemInHand();
        Optional<VillagerPickupItemData> data = VillagerPickupItemData.read(stack);
        // A stack without readable pickup data cannot spawn anything.
        if (data.isEmpty()) {
            return InteractionResult.FAIL;
        }

        if (level instanceof ServerLevel serverLevel) {
            // The villager goes into the block on the clicked side, so clicking the top face of
            // (10, 64, 10) targets (10, 65, 10).
            BlockPos spawnPos = context.getClickedPos().relative(context.getClickedFace());
            var villager = createVillager(serverLevel, data.get(), spawnPos);
            // A failed creation or a collision returns before the stack is touched, so the item
            // and its data stay in hand.
            if (villager == null || !serverLevel.noCollision(villager)) {
                return InteractionResult.FAIL;
            }

            serverLevel.addFreshEntity(villager);
            // The persistent state is rebound to the new UUID that createVillager assigned, so it
            // matches the spawned entity rather than the captured one.
            VillagerOrdinancePacketHandlers.handlePickedVillagerPlaced(
                    villager,
                    data.get().reboundTo(villager.getUUID()).persistentState()
            );
            serverLevel.playSound(
                    null,
                    villager.blockPosition(),
                    SoundEvents.VILLAGER_AMBIENT,
                    SoundSource.NEUTRAL,
                    1.0F,
                    1.0F
            );
            // With no player on the context, the stack itself is shrunk by one instead.
            if (context.getPlayer() != null) {
                context.getPlayer().setItemInHand(context.getHand(), ItemStack.EMPTY);
            } else {
                stack.shrink(1);
            }
            return InteractionResult.CONSUME;
        }
        // On the client the use reports success without spawning, because the entity is created
        // only in the server branch.
        return InteractionResult.SUCCESS;
    }

    @Override
    public Component getName(ItemStack stack) {
        // Falls back to the item's default name when the stack has no readable pickup data.
        return VillagerPickupItemData.read(stack)
                .map(VillagerPickupItemData::displayName)
                .orElseGet(() -> super.getName(stack));
    }

    /**
     * Returns null when the entity type yields no villager. The UUID is set after loading, so any
     * UUID in the saved tag is replaced by a random one.
     */
    private Villager createVillager(ServerLevel level, VillagerPickupItemData data, BlockPos spawnPos) {
        Villager villager = EntityType.VILLAGER.create(level, EntitySpawnReason.SPAWN_ITEM_USE);
        if (villager == null) {
            return null;
        }

        Minecraft12111Compat.loadEntity(villager, data.villagerTag());
        villager.setUUID(UUID.randomUUID());
        // Centres the villager on the block and keeps the rotation loaded from the tag. For
        // example, (10, 65, 10) becomes (10.5, 65.0, 10.5).
        villager.snapTo(
                spawnPos.getX() + 0.5D,
                spawnPos.getY(),
                spawnPos.getZ() + 0.5D,
                villager.getYRot(),
                villager.getXRot()
        );
        return villager;
    }
}
