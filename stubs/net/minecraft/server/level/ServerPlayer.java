// Plain stand-in for Minecraft's ServerPlayer, which is not served here.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.Objects;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * A player on the server. Its connection is not modelled: what would be sent to the client about
 * trades is kept as the last merchant offers sent.
 */
public class ServerPlayer extends Player {
    private int containerCounter;
    private boolean disconnected;
    private MerchantOffers lastSentMerchantOffers;
    private int lastSentMerchantContainerId = -1;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
        Objects.requireNonNull(server, "server");
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    /**
     * The container id for the next menu this player opens, from 1 to 100 and round again.
     */
    public int nextContainerCounter() {
        this.containerCounter = this.containerCounter % 100 + 1;
        return this.containerCounter;
    }

    /**
     * Closes the open menu; the player's own inventory menu is open again.
     */
    public void closeContainer() {
        this.containerMenu.removed(this);
        this.containerMenu = this.inventoryMenu;
    }

    public boolean hasDisconnected() {
        return this.disconnected;
    }

    public void disconnect() {
        this.disconnected = true;
    }

    /**
     * What the client's trading menu would receive; a copy of the offers is kept.
     */
    public void sendMerchantOffers(int containerId, MerchantOffers offers, int villagerLevel, int villagerXp, boolean showProgress, boolean canRestock) {
        // Level, experience, progress and restock flags are dropped in this stub; Minecraft's
        // packet carries them to the client.
        this.lastSentMerchantContainerId = containerId;
        this.lastSentMerchantOffers = offers.copy();
    }

    /**
     * Null until offers were sent.
     */
    public MerchantOffers getLastSentMerchantOffers() {
        return this.lastSentMerchantOffers;
    }

    public int getLastSentMerchantContainerId() {
        return this.lastSentMerchantContainerId;
    }
}
