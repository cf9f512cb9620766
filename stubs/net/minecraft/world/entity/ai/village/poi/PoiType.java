// Plain stand-in for Minecraft's PoiType, which is not served here.
package net.minecraft.world.entity.ai.village.poi;

/**
 * A kind of point of interest: how many villagers can claim one, and how far away it still counts.
 */
public record PoiType(int maxTickets, int validRange) {
}
