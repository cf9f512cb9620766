// Plain stand-in for Minecraft's WanderingTrader, which is not served here.
package net.minecraft.world.entity.npc.wanderingtrader;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

/**
 * A travelling trader without levels; it offers two trades drawn from a small table.
 */
public class WanderingTrader extends AbstractVillager {
    private static final int OFFER_COUNT = 2;

    public WanderingTrader(EntityType<? extends WanderingTrader> type, Level level) {
        super(type, level);
    }

    @Override
    protected void updateTrades(ServerLevel level) {
        // This stub picks two different offers from a fixed table of three, unlike Minecraft,
        // whose wandering trader picks its trades from its own much larger trade lists.
        List<MerchantOffer> table = new ArrayList<>(List.of(
                new MerchantOffer(new ItemCost(Items.EMERALD, 1), Optional.empty(), new ItemStack(Items.GLASS, 8), 0, 8, 1, 0.05F),
                new MerchantOffer(new ItemCost(Items.EMERALD, 3), Optional.empty(), new ItemStack(Items.LEAD, 1), 0, 4, 1, 0.05F),
                new MerchantOffer(new ItemCost(Items.EMERALD, 5), Optional.empty(), new ItemStack(Items.GOLDEN_APPLE, 1), 0, 2, 1, 0.05F)
        ));
        MerchantOffers offers = this.getOffers();
        for (int added = 0; added < OFFER_COUNT && !table.isEmpty(); added++) {
            offers.add(table.remove(level.getRandom().nextInt(table.size())));
        }
    }

    /**
     * A wandering trader earns no xp.
     */
    @Override
    protected void rewardTradeXp(MerchantOffer offer) {
    }

    @Override
    public boolean showProgressBar() {
        return false;
    }
}
