// Plain stand-in for Minecraft's AbstractVillager, which is not served here.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A mob that trades: its offers, the player trading with it, an 8-slot inventory and its age
 * (below 0 is a baby). Saves "Offers", "Inventory" (the non-empty stacks in slot order) and "Age".
 */
public abstract class AbstractVillager extends Mob implements Merchant {
    private static final int INVENTORY_SIZE = 8;
    private static final int BABY_START_AGE = -24000;

    private final SimpleContainer inventory = new SimpleContainer(INVENTORY_SIZE);
    private MerchantOffers offers;
    private Player tradingPlayer;
    private int age;

    protected AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    /**
     * The live list. A merchant without offers yet gets them from updateTrades when its level is a
     * server level.
     */
    @Override
    public MerchantOffers getOffers() {
        // On a client level this gives an empty list; Minecraft throws IllegalStateException
        // there.
        if (this.offers == null) {
            this.offers = new MerchantOffers();
            if (this.level() instanceof ServerLevel serverLevel) {
                this.updateTrades(serverLevel);
            }
        }
        return this.offers;
    }

    /**
     * Keeps the list itself, so later changes to it are the merchant's offers.
     */
    public void setOffers(MerchantOffers offers) {
        this.offers = Objects.requireNonNull(offers, "offers");
    }

    /**
     * Adds the offers of the merchant's current stage to its offer list.
     */
    protected abstract void updateTrades(ServerLevel level);

    @Override
    public void setTradingPlayer(Player player) {
        this.tradingPlayer = player;
    }

    public Player getTradingPlayer() {
        return this.tradingPlayer;
    }

    public boolean isTrading() {
        return this.tradingPlayer != null;
    }

    public SimpleContainer getInventory() {
        return this.inventory;
    }

    public int getVillagerXp() {
        return 0;
    }

    public boolean showProgressBar() {
        return true;
    }

    public boolean canRestock() {
        return false;
    }

    public int getAge() {
        return this.age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public boolean isBaby() {
        return this.age < 0;
    }

    public void setBaby(boolean baby) {
        this.setAge(baby ? BABY_START_AGE : 0);
    }

    /**
     * Starts trading with the player: the player gets a merchant menu, and a server player the
     * offers with the villager level and xp.
     */
    public void openTradingScreen(Player player, Component name, int villagerLevel) {
        this.setTradingPlayer(player);
        if (player instanceof ServerPlayer serverPlayer) {
            int containerId = serverPlayer.nextContainerCounter();
            serverPlayer.containerMenu = new MerchantMenu(containerId, this);
            // Sent even when the list is empty; Minecraft sends offers only when there are some.
            serverPlayer.sendMerchantOffers(containerId, this.getOffers(), villagerLevel, this.getVillagerXp(), this.showProgressBar(), this.canRestock());
        }
    }

    /**
     * A trade of the offer went through: the offer is used once more and the merchant is rewarded.
     */
    public void notifyTrade(MerchantOffer offer) {
        offer.increaseUses();
        // Minecraft also triggers the trade advancement and resets the ambient sound timer; this
        // stub does neither.
        this.rewardTradeXp(offer);
    }

    protected abstract void rewardTradeXp(MerchantOffer offer);

    /**
     * Growing up: one tick nearer to adult for a baby.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.isAlive() && this.age < 0) {
            this.age++;
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        if (this.offers != null) {
            output.store("Offers", MerchantOffer.CODEC.listOf(), this.offers);
        }
        output.store("Inventory", ItemStack.CODEC.listOf(), this.inventoryStacks());
        output.store("Age", Codec.INT, this.age);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Offers", MerchantOffer.CODEC.listOf()).ifPresent(saved -> {
            MerchantOffers loaded = new MerchantOffers();
            loaded.addAll(saved);
            this.offers = loaded;
        });
        input.read("Inventory", ItemStack.CODEC.listOf()).ifPresent(stacks -> {
            for (int slot = 0; slot < this.inventory.getContainerSize(); slot++) {
                this.inventory.setItem(slot, slot < stacks.size() ? stacks.get(slot) : ItemStack.EMPTY);
            }
        });
        input.read("Age", Codec.INT).ifPresent(this::setAge);
    }

    private List<ItemStack> inventoryStacks() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int slot = 0; slot < this.inventory.getContainerSize(); slot++) {
            ItemStack stack = this.inventory.getItem(slot);
            if (!stack.isEmpty()) {
                stacks.add(stack);
            }
        }
        return stacks;
    }
}
