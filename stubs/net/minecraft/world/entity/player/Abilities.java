// Plain stand-in for Minecraft's Abilities, which is not served here.
package net.minecraft.world.entity.player;

/**
 * What a player's game mode allows; instabuild is creative mode's free use of items.
 */
public class Abilities {
    public boolean instabuild;
}
