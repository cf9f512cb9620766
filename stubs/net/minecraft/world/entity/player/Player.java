// Plain stand-in for Minecraft's Player, which is not served here.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

/**
 * A player: account, inventory, abilities, the menu it has open, and the chat and overlay messages
 * it was sent, kept in order so a host can show them.
 */
public abstract class Player extends LivingEntity {
    private static final double ENTITY_INTERACTION_RANGE = 3.0D;

    public final InventoryMenu inventoryMenu = new InventoryMenu();
    public AbstractContainerMenu containerMenu = this.inventoryMenu;
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final List<Component> receivedMessages = new ArrayList<>();
    private boolean shiftKeyDown;
    private boolean spectator;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = Objects.requireNonNull(gameProfile, "gameProfile");
        this.setUUID(gameProfile.id());
    }

    public GameProfile getGameProfile() {
        return this.gameProfile;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    public boolean isSpectator() {
        return this.spectator;
    }

    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    /**
     * Sneaking: the alternative use of items and entities.
     */
    public boolean isSecondaryUseActive() {
        return this.shiftKeyDown;
    }

    /**
     * Within 3 blocks plus the buffer, measured between the two positions.
     */
    public boolean isWithinEntityInteractionRange(Entity entity, double buffer) {
        double range = ENTITY_INTERACTION_RANGE + buffer;
        // Minecraft measures from the player's eyes to the entity's bounding box, so it reaches
        // farther than this stub.
        return this.distanceToSqr(entity) <= range * range;
    }

    public void sendOverlayMessage(Component message) {
        this.receivedMessages.add(Objects.requireNonNull(message, "message"));
    }

    public void sendSystemMessage(Component message) {
        this.receivedMessages.add(Objects.requireNonNull(message, "message"));
    }

    public List<Component> getReceivedMessages() {
        return List.copyOf(this.receivedMessages);
    }
}
