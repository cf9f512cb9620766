// Plain stand-in for Minecraft's GameEvent, which is not served here.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/**
 * Something that happened in the world that listeners within range may hear.
 */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> ENTITY_INTERACT = Holder.direct(new GameEvent(16));
}
