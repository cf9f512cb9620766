/*
 * After a villager trade completes, this mixin hands the finished offer to
 * VillagerTradeExecutionBridge.handleTradeExecuted. Two injections target the end of the same
 * trade-notification method, one by its named form and one by its intermediary form, and both call
 * a single private helper. @Pseudo with two target class paths lets the mixin apply to whichever
 * of those classes exists.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

import art.arcane.pepsied.villagerordinance.fabric.VillagerTradeExecutionBridge;

import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = {
        "net.minecraft.world.entity.npc.AbstractVillager",
        "net.minecraft.world.entity.npc.villager.AbstractVillager"
})
abstract class AbstractVillagerMixin {
    // require = 0 means an unmatched name is silently skipped, so only the form that exists at
    // runtime fires.
    @Inject(method = "notifyTrade", at = @At("TAIL"), require = 0)
    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTradeNamed(
            MerchantOffer offer,
            CallbackInfo ci
    ) {
        villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(offer);
    }

    // remap = false keeps the intermediary name literal instead of letting the refmap rewrite it.
    @Inject(method = "method_8262", at = @At("TAIL"), require = 0, remap = false)
    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTradeIntermediary(
            MerchantOffer offer,
            CallbackInfo ci
    ) {
        villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(offer);
    }

    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(MerchantOffer offer) {
        // The target is the villager base class, so other subclasses reach this too; only Villager
        // instances are forwarded. The cast through Object is needed because the mixin class has
        // no static relation to Villager.
        if ((Object) this instanceof Villager villager) {
            VillagerTradeExecutionBridge.handleTradeExecuted(villager, offer);
        }
    }
}
