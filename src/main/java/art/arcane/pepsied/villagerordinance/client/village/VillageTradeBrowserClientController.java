/*
 * Opens the village trade browser screen on the client and passes incoming browser state to it.
 * `open` does nothing until a player and level exist. `applyState` only reaches the screen while
 * it is showing. `nextRequestId` hands out ids counting up from 1.
 */
package art.arcane.pepsied.villagerordinance.client.village;

import art.arcane.pepsied.villagerordinance.client.screen.VillageTradeBrowserScreen;
import art.arcane.pepsied.villagerordinance.network.client.ClientPacketSender;
import art.arcane.pepsied.villagerordinance.network.model.VillageTradeBrowserState;

import java.util.Objects;

import net.minecraft.client.Minecraft;

public final class VillageTradeBrowserClientController {
    private static long nextRequestId = 1L;

    private VillageTradeBrowserClientController() {
    }

    public static void open(Minecraft minecraft, ClientPacketSender packetSender) {
        Objects.requireNonNull(minecraft, "minecraft");
        Objects.requireNonNull(packetSender, "packetSender");
        if (minecraft.player == null || minecraft.level == null) {
            return;
        }
        minecraft.setScreen(new VillageTradeBrowserScreen(packetSender));
    }

    public static long nextRequestId() {
        return nextRequestId++;
    }

    public static void applyState(VillageTradeBrowserState state) {
        Objects.requireNonNull(state, "state");
        Minecraft minecraft = Minecraft.getInstance();
        // State that arrives after the screen was closed or replaced is dropped without error.
        if (minecraft.screen instanceof VillageTradeBrowserScreen screen) {
            screen.applyState(state);
        }
    }
}
