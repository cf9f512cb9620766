/*
 * Runs once per client tick and does several jobs. It hot-reloads client config, records the
 * villager under the crosshair and opens the village trade browser on its key. It also swaps the
 * vanilla MerchantScreen for VillagerOrdinanceMerchantScreen bound to a VillagerTarget. That
 * target comes either from a prepared merchant open in VillagerOrdinanceClientSyncState, matched
 * by container id and expiring after three seconds, or from the villager last looked at within 40
 * game ticks and 8 blocks. When the player or level is missing, clear() drops the cached target
 * and the shared sync and locate state.
 */
package art.arcane.pepsied.villagerordinance.client;

import art.arcane.pepsied.villagerordinance.client.input.VillagerOrdinanceKeyBindings;
import art.arcane.pepsied.villagerordinance.client.locate.VillagerLocateClientController;
import art.arcane.pepsied.villagerordinance.client.screen.VillagerOrdinanceMerchantScreen;
import art.arcane.pepsied.villagerordinance.client.village.VillageTradeBrowserClientController;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigFiles;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillagerTarget;
import art.arcane.pepsied.villagerordinance.network.sync.VillagerOrdinanceClientSyncState;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MerchantScreen;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

public final class VillagerOrdinanceClientRuntime {
    /**
     * Lifetime in game ticks of the remembered crosshair villager. At 20 ticks a second this is
     * two seconds.
     */
    private static final long TARGET_CACHE_TICKS = 40;
    /**
     * Wall-clock lifetime of a prepared merchant open, compared against
     * System.currentTimeMillis().
     */
    private static final long PREPARED_MERCHANT_OPEN_TIMEOUT_MILLIS = 3_000L;

    private VillagerTarget lastVillagerTarget;
    /**
     * Long.MIN_VALUE pairs with a null target. recentVillagerTarget checks for null before
     * subtracting, so this value never enters the age calculation.
     */
    private long lastVillagerTargetTick = Long.MIN_VALUE;

    public void tick(Minecraft minecraft, ClientPacketSender packetSender) {
        VillagerOrdinanceConfigFiles.hotReloadClientConfigIfNeeded();

        // No player or level means no world is active, so every cached and shared state is reset
        // on each such tick.
        if (minecraft.player == null || minecraft.level == null) {
            clear();
            return;
        }

        VillagerLocateClientController.tick(minecraft);
        // Tracking runs before the screen checks, so a MerchantScreen that appears this tick can
        // still use the villager that was just looked at.
        trackVillagerTarget(minecraft);

        // Open the village trade browser on the overlay key
        if (minecraft.screen == null && VillagerOrdinanceKeyBindings.toggleOverlay().consumeClick()) {
            VillageTradeBrowserClientController.open(minecraft, packetSender);
            return;
        }

        // Our replacement merchant screen is already open
        if (minecraft.screen instanceof VillagerOrdinanceMerchantScreen) {
            VillagerOrdinanceClientSyncState.clearPreparedMerchantOpen();
            return;
        }

        // Opening any merchant screen ends an active locate.
        if (minecraft.screen instanceof MerchantScreen) {
            VillagerLocateClientController.clear(minecraft);
        }

        // Swap vanilla MerchantScreen for our replacement
        if (minecraft.screen instanceof MerchantScreen merchantScreen) {
            // If no target resolves, the vanilla screen stays. Either way the method returns, so
            // the prepared open is not cleared below while a merchant screen is up.
            merchantTargetForOpenScreen(minecraft, merchantScreen)
                    .ifPresent(target -> minecraft.setScreen(new VillagerOrdinanceMerchantScreen(
                            merchantScreen.getMenu(),
                            minecraft.player.getInventory(),
                            merchantScreen.getTitle(),
                            target,
                            packetSender
                    )));
            return;
        }

        // Reached when there is no screen or a different one. The pending open and the remote
        // validity override are both dropped.
        VillagerOrdinanceClientSyncState.clearPreparedMerchantOpen();
        VillagerOrdinanceClientSyncState.clearRemoteMerchantValidityOverride();
    }

    public void clear() {
        lastVillagerTarget = null;
        lastVillagerTargetTick = Long.MIN_VALUE;
        VillagerOrdinanceClientSyncState.clear();
        VillagerLocateClientController.clear(Minecraft.getInstance());
    }

    private void trackVillagerTarget(Minecraft minecraft) {
        // The target only changes on an entity hit on a villager. Looking away keeps the old
        // target until it ages out.
        if (minecraft.hitResult instanceof EntityHitResult entityHitResult
                && entityHitResult.getType() == HitResult.Type.ENTITY
                && entityHitResult.getEntity() instanceof Villager villager) {
            this.lastVillagerTarget = new VillagerTarget(
                    villager.getUUID(),
                    villager.getId(),
                    new VillagerTarget.WorldPosition(
                            villager.level().dimension().identifier().toString(),
                            villager.blockPosition().getX(),
                            villager.blockPosition().getY(),
                            villager.blockPosition().getZ()
                    )
            );
            this.lastVillagerTargetTick = minecraft.level.getGameTime();
        }
    }

    private Optional<VillagerTarget> recentVillagerTarget(Minecraft minecraft) {
        if (lastVillagerTarget == null
                || minecraft.level == null
                || minecraft.player == null) {
            return Optional.empty();
        }

        // For example, a target recorded at tick 1000 is still usable at tick 1040 and expires at
        // tick 1041.
        if (minecraft.level.getGameTime() - lastVillagerTargetTick > TARGET_CACHE_TICKS) {
            return Optional.empty();
        }

        // The lookup uses the numeric entity id, so a villager that is gone from the level or dead
        // yields nothing.
        if (!(minecraft.level.getEntity(lastVillagerTarget.entityId()) instanceof Villager villager)
                || !villager.isAlive()) {
            return Optional.empty();
        }

        // 64 is a squared distance, meaning the villager must be within 8 blocks.
        if (villager.distanceToSqr(minecraft.player) > 64.0) {
            return Optional.empty();
        }

        return Optional.of(lastVillagerTarget);
    }

    private Optional<VillagerTarget> merchantTargetForOpenScreen(Minecraft minecraft, MerchantScreen merchantScreen) {
        MerchantTargetResolution resolution = resolveMerchantTarget(
                merchantScreen.getMenu().containerId,
                VillagerOrdinanceClientSyncState.preparedMerchantOpen(),
                System.currentTimeMillis(),
                recentVillagerTarget(minecraft)
        );
        // The shared prepared open is cleared only when the resolution says so. A pending open for
        // a different container is left in place.
        if (resolution.clearPreparedOpen()) {
            VillagerOrdinanceClientSyncState.clearPreparedMerchantOpen();
        }
        return resolution.target();
    }

    /**
     * Resolves the merchant target with the clock and recent target passed in as arguments. With
     * no prepared open, it returns the recent target and clears nothing. An expired open falls
     * back to the recent target and is cleared. For example, an open created at 10000 is still
     * valid at 13000, since 3000 is not greater than the limit, but expires at 13001. A matching
     * container id gives the prepared villager and clears the open. A mismatch gives no target and
     * keeps the pending open.
     */
    static MerchantTargetResolution resolveMerchantTarget(
            int containerId,
            Optional<VillagerOrdinanceClientSyncState.PreparedMerchantOpen> preparedOpen,
            long currentTimeMillis,
            Optional<VillagerTarget> recentTarget
    ) {
        Objects.requireNonNull(preparedOpen, "preparedOpen");
        Objects.requireNonNull(recentTarget, "recentTarget");

        if (preparedOpen.isPresent()) {
            VillagerOrdinanceClientSyncState.PreparedMerchantOpen pending = preparedOpen.get();
            if (currentTimeMillis - pending.createdAtMillis() > PREPARED_MERCHANT_OPEN_TIMEOUT_MILLIS) {
                return new MerchantTargetResolution(recentTarget, true);
            }

            if (containerId == pending.containerId()) {
                return new MerchantTargetResolution(Optional.of(pending.villager()), true);
            }

            return MerchantTargetResolution.empty();
        }

        return new MerchantTargetResolution(recentTarget, false);
    }

    /**
     * The target is never null. clearPreparedOpen tells the caller whether to drop the pending
     * open.
     */
    record MerchantTargetResolution(Optional<VillagerTarget> target, boolean clearPreparedOpen) {
        MerchantTargetResolution {
            Objects.requireNonNull(target, "target");
        }

        static MerchantTargetResolution empty() {
            return new MerchantTargetResolution(Optional.empty(), false);
        }
    }

}
