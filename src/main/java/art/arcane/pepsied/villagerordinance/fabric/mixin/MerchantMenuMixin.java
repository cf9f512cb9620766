/*
 * Hooks the merchant menu's validity check so an open trading screen stays valid when the trader
 * is an entity that the shared access check approves for this player. In every other case
 * vanilla's own check runs unchanged.
 */
package art.arcane.pepsied.villagerordinance.fabric.mixin;

import art.arcane.pepsied.villagerordinance.network.RemoteMerchantValidityAccess;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.Merchant;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MerchantMenu.class)
abstract class MerchantMenuMixin {
    @Shadow
    @Final
    private Merchant trader;

    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true)
    private void villagerOrdinance$allowApprovedRemoteMerchantSessions(
            Player player,
            CallbackInfoReturnable<Boolean> cir
    ) {
        // The cast through Object lets the pattern test apply to the Merchant-typed field. Traders
        // that are not entities, and players the check refuses, fall through without a return
        // value being set.
        if (((Object) this.trader) instanceof Entity entity && RemoteMerchantValidityAccess.allows(player, entity.getUUID())) {
            cir.setReturnValue(true);
        }
    }
}
