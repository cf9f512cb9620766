/*
 * Runs after every trade on `AbstractVillager.notifyTrade` and passes the offer to
 * `VillagerTradeExecutionBridge`, but only when the merchant is a `Villager`. The hook is declared
 * under both the readable and the SRG method name with `require = 0`, so the one that matches the
 * runtime applies and the other is skipped.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin;

import art.arcane.pepsied.villagerordinance.forge.VillagerTradeExecutionBridge;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.trading.MerchantOffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractVillager.class)
abstract class AbstractVillagerMixin {
    /**
     * TAIL runs this after vanilla has finished its own handling of the trade.
     */
    @Inject(method = "notifyTrade", at = @At("TAIL"), require = 0)
    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTradeNamed(MerchantOffer offer, CallbackInfo callbackInfo) {
        villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(offer);
    }

    /**
     * SRG-named twin for runtimes that do not remap names; `remap = false` keeps the literal name.
     */
    @Inject(method = "m_6996_", at = @At("TAIL"), require = 0, remap = false)
    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTradeSrg(MerchantOffer offer, CallbackInfo callbackInfo) {
        villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(offer);
    }

    private void villagerOrdinance$normalizeInfiniteTradesAfterSuccessfulTrade(MerchantOffer offer) {
        // The cast through `Object` is needed because the mixin class is not related to `Villager`
        // at compile time; subclasses that are not `Villager` are ignored.
        if ((Object) this instanceof Villager villager) {
            VillagerTradeExecutionBridge.handleTradeExecuted(villager, offer);
        }
    }
}
