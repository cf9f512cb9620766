// Plain stand-in for Minecraft's UseOnContext, which is not served here.
package net.minecraft.world.item.context;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * An item used on a block face: where, by whom (null for a dispenser-style use) and with which
 * stack.
 */
public class UseOnContext {
    private final Level level;
    private final Player player;
    private final InteractionHand hand;
    private final ItemStack itemInHand;
    private final BlockPos clickedPos;
    private final Direction clickedFace;

    public UseOnContext(Level level, Player player, InteractionHand hand, ItemStack itemInHand, BlockPos clickedPos, Direction clickedFace) {
        this.level = Objects.requireNonNull(level, "level");
        this.player = player;
        this.hand = Objects.requireNonNull(hand, "hand");
        this.itemInHand = Objects.requireNonNull(itemInHand, "itemInHand");
        this.clickedPos = Objects.requireNonNull(clickedPos, "clickedPos");
        this.clickedFace = Objects.requireNonNull(clickedFace, "clickedFace");
    }

    /**
     * The player's use of the item in their hand.
     */
    public UseOnContext(Player player, InteractionHand hand, BlockPos clickedPos, Direction clickedFace) {
        this(player.level(), player, hand, player.getItemInHand(hand), clickedPos, clickedFace);
    }

    public Level getLevel() {
        return this.level;
    }

    public Player getPlayer() {
        return this.player;
    }

    public InteractionHand getHand() {
        return this.hand;
    }

    public ItemStack getItemInHand() {
        return this.itemInHand;
    }

    public BlockPos getClickedPos() {
        return this.clickedPos;
    }

    public Direction getClickedFace() {
        return this.clickedFace;
    }
}
