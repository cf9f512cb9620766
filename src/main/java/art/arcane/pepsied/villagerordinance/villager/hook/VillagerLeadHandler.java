/*
 * Lets a player put a lead on a villager when the lead policy in the gameplay config is enabled;
 * shouldInterceptLeadUse is the gate, and tryLeadVillager checks it again before leashing.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Objects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.gameevent.GameEvent;

public final class VillagerLeadHandler {
    private VillagerLeadHandler() {
    }

    /**
     * All conditions must hold: the policy is on, the villager is alive, not removed and not
     * already leashed, and the given hand holds a lead.
     */
    public static boolean shouldInterceptLeadUse(Player player, InteractionHand hand, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(villager, "villager");
        return VillagerLeadPolicy.fromGameplay(VillagerOrdinanceConfigState.gameplay()).enabled()
                && villager.isAlive()
                && !villager.isRemoved()
                && !villager.isLeashed()
                && player.getItemInHand(hand).is(Items.LEAD);
    }

    public static InteractionResult tryLeadVillager(Player player, InteractionHand hand, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(villager, "villager");
        if (!shouldInterceptLeadUse(player, hand, villager)) {
            return InteractionResult.PASS;
        }

        // The stack is read before leashing so that this same lead is consumed afterwards.
        ItemStack heldItem = player.getItemInHand(hand);
        villager.setLeashedTo(player, true);
        villager.gameEvent(GameEvent.ENTITY_INTERACT, player);
        // Players with instabuild keep the lead; otherwise one is taken from the stack.
        if (!player.getAbilities().instabuild) {
            heldItem.shrink(1);
        }
        // The result depends on whether the villager's level is client side, passed through the
        // compat helper.
        return Minecraft12111Compat.sidedSuccess(villager.level().isClientSide());
    }
}
