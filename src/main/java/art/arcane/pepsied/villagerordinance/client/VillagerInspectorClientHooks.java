/*
 * Client entry points for the villager inspector. One asks VillagerInspectionPolicy whether a
 * special use on a villager should be consumed. The other opens the inspector screen unless it is
 * already showing the same target.
 */
package art.arcane.pepsied.villagerordinance.client;

import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceInspectorScreen;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.villager.hook.VillagerInspectionPolicy;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;

public final class VillagerInspectorClientHooks {
    private VillagerInspectorClientHooks() {
    }

    /**
     * All arguments must be non-null. CONSUME ends the interaction here, while PASS lets normal
     * villager handling continue.
     */
    public static InteractionResult maybeConsumeSpecialUse(Player player, InteractionHand hand, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(villager, "villager");

        return VillagerInspectionPolicy.shouldClientConsumeSpecialUse(player, hand, villager)
                ? InteractionResult.CONSUME
                : InteractionResult.PASS;
    }

    public static void openInspector(Minecraft minecraft, VillagerTarget villagerTarget, ClientPacketSender packetSender) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(villagerTarget, "villagerTarget");
        Objects.requireNonNull(packetSender, "packetSender");

        // Returns early when the open inspector already inspects this target, so the existing
        // screen and its state are kept rather than replaced.
        if (minecraft.screen instanceof VillagerOrdinanceInspectorScreen inspectorScreen && inspectorScreen.inspects(villagerTarget)) {
            return;
        }

        minecraft.setScreen(new VillagerOrdinanceInspectorScreen(villagerTarget, packetSender));
    }
}
