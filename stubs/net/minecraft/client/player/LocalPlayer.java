// Plain stand-in for Minecraft's LocalPlayer, which is not served here.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

/**
 * The player this client plays as, with the rotation it had on the previous frame.
 */
public class LocalPlayer extends Player {
    public float xRotO;
    public float yRotO;

    public LocalPlayer(ClientLevel level, GameProfile gameProfile) {
        super(level, gameProfile);
    }
}
