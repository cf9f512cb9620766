// Plain stand-in for Minecraft's MerchantOffer, which is not served here.
package net.minecraft.world.item.trading;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;

/**
 * One trade: costs, result, uses out of maxUses, xp for the merchant, and the price factors (demand,
 * price multiplier, special price difference) that make up the first cost's count.
 */
public class MerchantOffer {
    /**
     * Saved as {buy, buyB, sell, uses, maxUses, rewardExp, specialPrice, demand, priceMultiplier, xp};
     * buyB is left out when there is no second cost.
     */
    public static final Codec<MerchantOffer> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MerchantOffer input) {
            DataResult<Map<String, T>> entries = ItemCost.CODEC.fieldOf("buy").encode(input.baseCostA, ops, new LinkedHashMap<>())
                    .flatMap(map -> ItemCost.CODEC.optionalFieldOf("buyB").encode(input.costB, ops, map))
                    .flatMap(map -> ItemStack.CODEC.fieldOf("sell").encode(input.result, ops, map))
                    .map(map -> {
                        map.put("uses", ops.createInt(input.uses));
                        map.put("maxUses", ops.createInt(input.maxUses));
                        map.put("rewardExp", ops.createBoolean(input.rewardExp));
                        map.put("specialPrice", ops.createInt(input.specialPriceDiff));
                        map.put("demand", ops.createInt(input.demand));
                        map.put("priceMultiplier", ops.createFloat(input.priceMultiplier));
                        map.put("xp", ops.createInt(input.xp));
                        return map;
                    });
            return entries.map(ops::createMap);
        }

        @Override
        public <T> DataResult<MerchantOffer> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(entries -> {
                DataResult<ItemCost> buy = ItemCost.CODEC.fieldOf("buy").decode(ops, entries);
                DataResult<Optional<ItemCost>> buyB = ItemCost.CODEC.optionalFieldOf("buyB").decode(ops, entries);
                DataResult<ItemStack> sell = ItemStack.CODEC.fieldOf("sell").decode(ops, entries);
                DataResult<Integer> uses = Codec.INT.optionalFieldOf("uses", 0).decode(ops, entries);
                DataResult<Integer> maxUses = Codec.INT.optionalFieldOf("maxUses", 4).decode(ops, entries);
                DataResult<Boolean> rewardExp = Codec.BOOL.optionalFieldOf("rewardExp", true).decode(ops, entries);
                DataResult<Integer> specialPrice = Codec.INT.optionalFieldOf("specialPrice", 0).decode(ops, entries);
                DataResult<Integer> demand = Codec.INT.optionalFieldOf("demand", 0).decode(ops, entries);
                DataResult<Float> priceMultiplier = Codec.FLOAT.optionalFieldOf("priceMultiplier", 0.0F).decode(ops, entries);
                DataResult<Integer> xp = Codec.INT.optionalFieldOf("xp", 1).decode(ops, entries);
                for (DataResult<?> field : List.of(buy, buyB, sell, uses, maxUses, rewardExp, specialPrice, demand, priceMultiplier, xp)) {
                    if (field instanceof DataResult.Error<?> error) {
                        return DataResult.error(() -> "Merchant offer: " + error.message());
                    }
                }
                return DataResult.success(new MerchantOffer(buy.getOrThrow(), buyB.getOrThrow(), sell.getOrThrow(), uses.getOrThrow(),
                        maxUses.getOrThrow(), rewardExp.getOrThrow(), specialPrice.getOrThrow(), demand.getOrThrow(),
                        priceMultiplier.getOrThrow(), xp.getOrThrow()));
            });
        }
    };

    private final ItemCost baseCostA;
    private final Optional<ItemCost> costB;
    private final ItemStack result;
    private int uses;
    private final int maxUses;
    private final boolean rewardExp;
    private int specialPriceDiff;
    private int demand;
    private final float priceMultiplier;
    private final int xp;

    public MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, int xp, float priceMultiplier) {
        this(baseCostA, costB, result, uses, maxUses, true, 0, 0, priceMultiplier, xp);
    }

    private MerchantOffer(ItemCost baseCostA, Optional<ItemCost> costB, ItemStack result, int uses, int maxUses, boolean rewardExp,
                          int specialPriceDiff, int demand, float priceMultiplier, int xp) {
        this.baseCostA = Objects.requireNonNull(baseCostA, "baseCostA");
        this.costB = Objects.requireNonNull(costB, "costB");
        this.result = Objects.requireNonNull(result, "result");
        this.uses = uses;
        this.maxUses = maxUses;
        this.rewardExp = rewardExp;
        this.specialPriceDiff = specialPriceDiff;
        this.demand = demand;
        this.priceMultiplier = priceMultiplier;
        this.xp = xp;
    }

    public ItemStack getBaseCostA() {
        // In this stub each call builds a new stack, because this ItemCost makes one per call,
        // unlike Minecraft's ItemCost, which builds its stack once and hands back that same
        // instance.
        return this.baseCostA.itemStack();
    }

    /**
     * The base count, plus floor(base count x demand x price multiplier) when demand is positive,
     * plus the special price difference; kept between 1 and the item's stack size.
     */
    public ItemStack getCostA() {
        ItemStack cost = this.baseCostA.itemStack();
        int baseCount = cost.getCount();
        int demandBonus = Math.max(0, (int) Math.floor(baseCount * this.demand * this.priceMultiplier));
        cost.setCount(Math.max(1, Math.min(baseCount + demandBonus + this.specialPriceDiff, cost.getMaxStackSize())));
        return cost;
    }

    /**
     * EMPTY when the trade has no second cost.
     */
    public ItemStack getCostB() {
        return this.costB.map(ItemCost::itemStack).orElse(ItemStack.EMPTY);
    }

    public ItemStack getResult() {
        return this.result;
    }

    public int getUses() {
        return this.uses;
    }

    public int getMaxUses() {
        return this.maxUses;
    }

    public int getXp() {
        return this.xp;
    }

    public int getDemand() {
        return this.demand;
    }

    public float getPriceMultiplier() {
        return this.priceMultiplier;
    }

    public int getSpecialPriceDiff() {
        return this.specialPriceDiff;
    }

    public void setSpecialPriceDiff(int specialPriceDiff) {
        this.specialPriceDiff = specialPriceDiff;
    }

    public void resetSpecialPriceDiff() {
        this.specialPriceDiff = 0;
    }

    public void increaseUses() {
        this.uses++;
    }

    public void resetUses() {
        this.uses = 0;
    }

    public void setToOutOfStock() {
        this.uses = this.maxUses;
    }

    public boolean isOutOfStock() {
        return this.uses >= this.maxUses;
    }

    public boolean needsRestock() {
        return this.uses > 0;
    }

    /**
     * At a restock, demand rises by the uses sold since the last one and falls by the uses left
     * unsold.
     */
    public void updateDemand() {
        this.demand = this.demand + this.uses - (this.maxUses - this.uses);
    }

    public MerchantOffer copy() {
        return new MerchantOffer(this.baseCostA, this.costB, this.result.copy(), this.uses, this.maxUses, this.rewardExp,
                this.specialPriceDiff, this.demand, this.priceMultiplier, this.xp);
    }
}
