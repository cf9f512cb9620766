// Plain stand-in for Forge's PlayerInteractEvent, which is not served here.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * A player's use of something with one hand, posted on the side where it happens.
 */
public abstract class PlayerInteractEvent {
    private final Player player;
    private final InteractionHand hand;

    protected PlayerInteractEvent(Player player, InteractionHand hand) {
        this.player = player;
        this.hand = hand;
    }

    public Player getEntity() {
        return this.player;
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    public Level getLevel() {
        return this.player.level();
    }

    /**
     * Posted when a player uses an entity. When a listener cancels it, the game's own use does not
     * run and the cancellation result is the use's result.
     */
    public static final class EntityInteractSpecific extends PlayerInteractEvent {
        private final Entity target;
        private InteractionResult cancellationResult = InteractionResult.PASS;

        public EntityInteractSpecific(Player player, InteractionHand hand, Entity target) {
            super(player, hand);
            this.target = target;
        }

        public Entity getTarget() {
            return this.target;
        }

        public void setCancellationResult(InteractionResult result) {
            this.cancellationResult = result;
        }

        public InteractionResult getCancellationResult() {
            return this.cancellationResult;
        }
    }
}
