/*
 * Lets a merchant menu stay open when the player is away from the trader, if the trader is an
 * entity whose UUID `RemoteMerchantValidityAccess` approves for that player. Otherwise nothing is
 * set and vanilla's own `stillValid` check decides. The override can only force `true`; it never
 * closes a session that vanilla would keep. Named and SRG injections share one helper.
 */
package art.arcane.pepsied.villagerordinance.forge.mixin;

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
    /**
     * Shadow of the menu's trader, used to get the merchant's entity UUID.
     */
    @Shadow
    @Final
    private Merchant trader;

    @Inject(method = "stillValid", at = @At("HEAD"), cancellable = true, require = 0)
    private void villagerOrdinance$allowApprovedRemoteMerchantSessionsNamed(Player player, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$allowApprovedRemoteMerchantSessions(player, callbackInfo);
    }

    @Inject(method = "m_6875_", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void villagerOrdinance$allowApprovedRemoteMerchantSessionsSrg(Player player, CallbackInfoReturnable<Boolean> callbackInfo) {
        villagerOrdinance$allowApprovedRemoteMerchantSessions(player, callbackInfo);
    }

    private void villagerOrdinance$allowApprovedRemoteMerchantSessions(Player player, CallbackInfoReturnable<Boolean> callbackInfo) {
        // Merchants that are not entities never pass this check, so they always get vanilla's
        // check.
        if (((Object) this.trader) instanceof Entity entity && RemoteMerchantValidityAccess.allows(player, entity.getUUID())) {
            // Setting the return value on a cancellable HEAD inject returns `true` at once,
            // skipping the vanilla check.
            callbackInfo.setReturnValue(true);
        }
    }
}
