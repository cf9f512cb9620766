// Plain stand-in for Minecraft's WanderingTraderSpawner, which is not served here.
package net.minecraft.world.entity.npc.wanderingtrader;

/**
 * Brings a wandering trader to a player now and then. Only named as a mixin target here; the
 * stand-in server spawns no traders by itself.
 */
public class WanderingTraderSpawner {
}
