// Plain stand-in for Minecraft's Villager, which is not served here.
package net.minecraft.world.entity.npc.villager;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A village trader with a profession and level, trade xp, gossip about players, food and a restock
 * routine. Saves "VillagerData", "Xp", "Gossips", "FoodLevel", "LastRestock" and "RestocksToday" on
 * top of what AbstractVillager saves.
 */
public class Villager extends AbstractVillager {
    public static final Map<Item, Integer> FOOD_POINTS = Map.of(Items.BREAD, 4, Items.WHEAT, 1);
    private static final int OFFERS_PER_LEVEL = 2;
    private static final long RESTOCK_COOLDOWN_TICKS = 2400L;
    private static final long RESTOCK_DAY_RESET_TICKS = 12000L;
    private static final long TICKS_PER_DAY = 24000L;
    private static final int MAX_RESTOCKS_PER_DAY = 2;
    private static final long GOLEM_SLEEP_WINDOW_TICKS = 24000L;
    private static final int LEVEL_UP_DELAY_TICKS = 40;
    private static final int LEVEL_UP_REGENERATION_TICKS = 200;

    private VillagerData villagerData = new VillagerData(
            BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE),
            1
    );
    private int villagerXp;
    private GossipContainer gossips = new GossipContainer();
    private int foodLevel;
    private long lastRestockGameTime;
    private int numberOfRestocksToday;
    private long lastRestockCheckDayTime;
    private Player lastTradedPlayer;
    private int updateMerchantTimer;
    private boolean increaseProfessionLevelOnUpdate;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return this.villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        // Offers stay when the profession changes here; Minecraft drops them so new ones are made.
        this.villagerData = villagerData;
    }

    @Override
    public int getVillagerXp() {
        return this.villagerXp;
    }

    public void setVillagerXp(int villagerXp) {
        this.villagerXp = villagerXp;
    }

    public GossipContainer getGossips() {
        return this.gossips;
    }

    public int getPlayerReputation(Player player) {
        return this.gossips.getReputation(player.getUUID());
    }

    @Override
    public boolean canRestock() {
        return true;
    }

    /**
     * Adds up to two offers for the profession at the current level, drawn with the level's random
     * from a small table; unemployed villagers and nitwits get none.
     */
    protected void updateTrades(ServerLevel level) {
        List<TradeListing> listings = new ArrayList<>(TradeTable.listings(this.villagerData.profession(), this.villagerData.level()));
        // The level's random is used; Minecraft draws with the villager's own random.
        RandomSource random = level.getRandom();
        MerchantOffers offers = this.getOffers();
        for (int added = 0; added < OFFERS_PER_LEVEL && !listings.isEmpty(); added++) {
            TradeListing listing = listings.remove(random.nextInt(listings.size()));
            offers.add(listing.create(level, random));
        }
    }

    /**
     * Discounts for the player: reputation lowers each price by floor(reputation x price
     * multiplier); Hero of the Village by (0.3 + 0.0625 x amplifier) of the base cost, at least 1.
     */
    protected void updateSpecialPrices(Player player) {
        int reputation = this.getPlayerReputation(player);
        MobEffectInstance hero = player.getEffect(MobEffects.HERO_OF_THE_VILLAGE);
        for (MerchantOffer offer : this.getOffers()) {
            int discount = reputation == 0 ? 0 : (int) Math.floor(reputation * offer.getPriceMultiplier());
            if (hero != null) {
                discount += Math.max((int) Math.floor((0.3D + 0.0625D * hero.getAmplifier()) * offer.getBaseCostA().getCount()), 1);
            }
            offer.setSpecialPriceDiff(offer.getSpecialPriceDiff() - discount);
        }
    }

    /**
     * A new day, or 12000 ticks since the last restock, clears the daily count; then a restock is
     * due when allowed and any offer has been used.
     */
    protected boolean shouldRestock(ServerLevel level) {
        long gameTime = level.getGameTime();
        long dayTime = level.getOverworldClockTime();
        boolean reset = gameTime > this.lastRestockGameTime + RESTOCK_DAY_RESET_TICKS;
        if (this.lastRestockCheckDayTime > 0L) {
            reset |= dayTime / TICKS_PER_DAY > this.lastRestockCheckDayTime / TICKS_PER_DAY;
        }
        this.lastRestockCheckDayTime = dayTime;
        if (reset) {
            this.lastRestockGameTime = gameTime;
            this.numberOfRestocksToday = 0;
        }
        return this.allowedToRestock() && this.getOffers().stream().anyMatch(MerchantOffer::needsRestock);
    }

    /**
     * The first restock of the day, or a second one more than 2400 ticks after the first.
     */
    protected boolean allowedToRestock() {
        return this.numberOfRestocksToday == 0
                || (this.numberOfRestocksToday < MAX_RESTOCKS_PER_DAY && this.level().getGameTime() > this.lastRestockGameTime + RESTOCK_COOLDOWN_TICKS);
    }

    protected void restock() {
        for (MerchantOffer offer : this.getOffers()) {
            offer.updateDemand();
            offer.resetUses();
        }
        // Minecraft also resends the offers to a player who is trading; this stub does not.
        this.lastRestockGameTime = this.level().getGameTime();
        this.numberOfRestocksToday++;
    }

    protected boolean shouldIncreaseLevel() {
        int level = this.villagerData.level();
        return VillagerData.canLevelUp(level) && this.villagerXp >= VillagerData.getMaxXpPerLevel(level);
    }

    /**
     * One level up, with the new level's offers added.
     */
    protected void increaseMerchantCareer(ServerLevel level) {
        this.setVillagerData(this.villagerData.withLevel(this.villagerData.level() + 1));
        this.updateTrades(level);
    }

    /**
     * The trade's xp goes to the villager, the player is remembered, and enough xp schedules a level
     * up 40 ticks later.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
        // No experience orbs here; Minecraft drops 3 to 6 xp, 5 more on a level up, for offers
        // that reward it.
        this.villagerXp += offer.getXp();
        this.lastTradedPlayer = this.getTradingPlayer();
        if (this.shouldIncreaseLevel()) {
            this.updateMerchantTimer = LEVEL_UP_DELAY_TICKS;
            this.increaseProfessionLevelOnUpdate = true;
        }
    }

    /**
     * Lets go of the claimed point of interest the memory names; the memory itself stays.
     */
    public void releasePoi(MemoryModuleType<GlobalPos> memory) {
        if (this.level() instanceof ServerLevel serverLevel) {
            // Only a point in this level's dimension is released; Minecraft looks up the memory's
            // own dimension.
            this.getBrain().getMemory(memory)
                    .filter(globalPos -> globalPos.dimension().equals(serverLevel.dimension()))
                    .ifPresent(globalPos -> serverLevel.getPoiManager().release(globalPos.pos()));
        }
    }

    /**
     * Starts the brain over with the same memories.
     */
    public void refreshBrain(ServerLevel level) {
        // Minecraft also stops the running behaviours and registers the villager's activities
        // again; this stub only copies the memories.
        this.setBrain(this.getBrain().copyWithoutBehaviors());
    }

    /**
     * Willing to call a golem: none seen recently, and slept within the last day.
     */
    public boolean wantsToSpawnGolem(long gameTime) {
        if (this.getBrain().hasMemoryValue(MemoryModuleType.GOLEM_DETECTED_RECENTLY)) {
            return false;
        }
        Optional<Long> lastSlept = this.getBrain().getMemory(MemoryModuleType.LAST_SLEPT);
        return lastSlept.isPresent() && gameTime - lastSlept.get() < GOLEM_SLEEP_WINDOW_TICKS;
    }

    /**
     * Counts down a scheduled level up while nobody trades, then levels up with Regeneration.
     */
    @Override
    public void tick() {
        super.tick();
        if (!this.isAlive() || this.isTrading() || this.updateMerchantTimer <= 0) {
            return;
        }
        this.updateMerchantTimer--;
        if (this.updateMerchantTimer <= 0) {
            if (this.increaseProfessionLevelOnUpdate && this.level() instanceof ServerLevel serverLevel) {
                this.increaseMerchantCareer(serverLevel);
                this.increaseProfessionLevelOnUpdate = false;
            }
            this.addEffect(new MobEffectInstance(MobEffects.REGENERATION, LEVEL_UP_REGENERATION_TICKS, 0));
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("VillagerData", VillagerData.CODEC, this.villagerData);
        output.store("Xp", Codec.INT, this.villagerXp);
        output.store("Gossips", GossipContainer.CODEC, this.gossips.store());
        output.store("FoodLevel", Codec.INT, this.foodLevel);
        output.store("LastRestock", Codec.LONG, this.lastRestockGameTime);
        output.store("RestocksToday", Codec.INT, this.numberOfRestocksToday);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("VillagerData", VillagerData.CODEC).ifPresent(this::setVillagerData);
        input.read("Xp", Codec.INT).ifPresent(this::setVillagerXp);
        input.read("Gossips", GossipContainer.CODEC).ifPresent(entries -> {
            this.gossips = new GossipContainer();
            entries.forEach(entry -> this.gossips.add(entry.target(), entry.type(), entry.value()));
        });
        input.read("FoodLevel", Codec.INT).ifPresent(value -> this.foodLevel = value);
        input.read("LastRestock", Codec.LONG).ifPresent(value -> this.lastRestockGameTime = value);
        input.read("RestocksToday", Codec.INT).ifPresent(value -> this.numberOfRestocksToday = value);
    }

    /**
     * One kind of trade a villager can offer.
     */
    @FunctionalInterface
    interface TradeListing {
        MerchantOffer create(ServerLevel level, RandomSource random);
    }

    /**
     * A few listings per profession and level. A librarian offers an enchanted book with a random
     * enchantment and level at every level.
     */
    static final class TradeTable {
        private TradeTable() {
        }

        /**
         * Much smaller than Minecraft's trade lists.
         */
        static List<TradeListing> listings(Holder<VillagerProfession> profession, int level) {
            if (profession.is(VillagerProfession.FARMER)) {
                return switch (level) {
                    case 1 -> List.of(buy(Items.WHEAT, 20, 2), sell(Items.BREAD, 1, 6, 1), sell(Items.GOLDEN_APPLE, 8, 1, 1));
                    case 2 -> List.of(buy(Items.WHEAT, 26, 10), sell(Items.BREAD, 1, 4, 5), sell(Items.GOLDEN_APPLE, 6, 1, 5));
                    default -> List.of(buy(Items.WHEAT, 32, 20), sell(Items.GOLDEN_APPLE, 4, 1, 15), sell(Items.GLASS, 1, 4, 10));
                };
            }
            if (profession.is(VillagerProfession.LIBRARIAN)) {
                return switch (level) {
                    case 1 -> List.of(buy(Items.PAPER, 24, 2), TradeTable::enchantedBook, sell(Items.GLASS, 1, 4, 1));
                    case 2 -> List.of(buy(Items.BOOK, 4, 10), TradeTable::enchantedBook, sell(Items.LEAD, 3, 1, 5));
                    default -> List.of(buy(Items.BOOK, 4, 20), TradeTable::enchantedBook, sell(Items.GLASS, 1, 4, 10));
                };
            }
            if (profession.is(VillagerProfession.CLERIC)) {
                return List.of(buy(Items.PAPER, 12, 2 * level), sell(Items.GOLDEN_APPLE, 10 - level, 1, 2 * level), sell(Items.BREAD, 1, 3, level));
            }
            return List.of();
        }

        private static TradeListing buy(Item item, int count, int xp) {
            return (level, random) -> new MerchantOffer(new ItemCost(item, count), Optional.empty(), new ItemStack(Items.EMERALD), 0, 16, xp, 0.05F);
        }

        private static TradeListing sell(Item item, int emeralds, int count, int xp) {
            return (level, random) -> new MerchantOffer(new ItemCost(Items.EMERALD, emeralds), Optional.empty(), new ItemStack(item, count), 0, 12, xp, 0.05F);
        }

        /**
         * A random registered enchantment at a random level up to its highest, for 2 to 64
         * emeralds (more for higher levels) and a book.
         */
        private static MerchantOffer enchantedBook(ServerLevel level, RandomSource random) {
            // Any registered enchantment can come up; Minecraft draws only from the tradeable ones
            // and starts at each one's lowest level.
            List<Holder.Reference<Enchantment>> enchantments = level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements().toList();
            Holder.Reference<Enchantment> enchantment = enchantments.get(random.nextInt(enchantments.size()));
            int enchantmentLevel = 1 + random.nextInt(enchantment.value().getMaxLevel());
            ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            stored.set(enchantment, enchantmentLevel);
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
            book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
            // Level 3 gives 2 + 0..34 + 9, so 11 to 45 emeralds; Minecraft doubles the price of
            // some enchantments before the cap of 64.
            int cost = Math.min(64, 2 + random.nextInt(5 + enchantmentLevel * 10) + 3 * enchantmentLevel);
            return new MerchantOffer(new ItemCost(Items.EMERALD, cost), Optional.of(new ItemCost(Items.BOOK, 1)), book, 0, 12, 5, 0.2F);
        }
    }
}
