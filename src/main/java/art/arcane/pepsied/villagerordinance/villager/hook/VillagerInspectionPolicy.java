/*
 * Decides what a main-hand right-click on a villager does beyond normal trading. The client check
 * and the server resolver share the same guard and the same empty-hand test against villagers that
 * cannot trade normally. Only the server also looks at sneaking and the configured shift-click
 * mode, which can pick a pickup or the inspector.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.player.Player;

public final class VillagerInspectionPolicy {
    private VillagerInspectionPolicy() {
    }

    public enum SpecialVillagerAction {
        NONE,
        OPEN_INSPECTOR,
        PICKUP
    }

    /**
     * True only for an empty main hand on a living, present villager that cannot trade normally;
     * sneaking is not considered here.
     */
    public static boolean shouldClientConsumeSpecialUse(Player player, InteractionHand hand, Villager villager) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(villager, "villager");
        if (hand != InteractionHand.MAIN_HAND || !villager.isAlive() || villager.isRemoved()) {
            return false;
        }

        return player.getItemInHand(hand).isEmpty() && !canTradeNormally(villager);
    }

    public static SpecialVillagerAction resolveServerSpecialAction(Player player, InteractionHand hand, Villager villager, GameplayConfigModel gameplayConfig) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(hand, "hand");
        Objects.requireNonNull(villager, "villager");
        Objects.requireNonNull(gameplayConfig, "gameplayConfig");
        if (hand != InteractionHand.MAIN_HAND || !villager.isAlive() || villager.isRemoved()) {
            return SpecialVillagerAction.NONE;
        }

        // Sneaking takes precedence over the empty-hand rule. PICK_UP_VILLAGER falls back to the
        // inspector when pickup is disabled or the hand holds an item; e.g. a sneaking player
        // holding bread gets OPEN_INSPECTOR.
        if (player.isSecondaryUseActive()) {
            return switch (gameplayConfig.villagers().shiftClickVillagerActionMode()) {
                case IGNORE -> SpecialVillagerAction.NONE;
                case PICK_UP_VILLAGER -> gameplayConfig.villagers().villagerPickupEnabled() && player.getItemInHand(hand).isEmpty() ? SpecialVillagerAction.PICKUP : SpecialVillagerAction.OPEN_INSPECTOR;
                case OPEN_INFO_PANEL -> SpecialVillagerAction.OPEN_INSPECTOR;
            };
        }

        // Without sneaking, the inspector opens for an empty hand on a baby, unemployed or nitwit
        // villager; any other case returns NONE.
        if (player.getItemInHand(hand).isEmpty() && !canTradeNormally(villager)) {
            return SpecialVillagerAction.OPEN_INSPECTOR;
        }

        return SpecialVillagerAction.NONE;
    }

    public static VillagerTarget targetFor(Villager villager) {
        Objects.requireNonNull(villager, "villager");
        return new VillagerTarget(
                villager.getUUID(),
                villager.getId(),
                new VillagerTarget.WorldPosition(
                        villager.level().dimension().identifier().toString(),
                        villager.blockPosition().getX(),
                        villager.blockPosition().getY(),
                        villager.blockPosition().getZ()
                )
        );
    }

    /**
     * Only adults with a profession other than none or nitwit count as normal traders.
     */
    private static boolean canTradeNormally(Villager villager) {
        Holder<VillagerProfession> profession = villager.getVillagerData().profession();
        return !villager.isBaby() && !profession.is(VillagerProfession.NONE) && !profession.is(VillagerProfession.NITWIT);
    }
}
