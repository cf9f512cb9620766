/*
 * Tracks loaded wandering traders and, when the config allows, turns one whose offers are all sold
 * out into a settled villager. Load and unload add and drop entries. Tick prunes dead or
 * non-server entries, checks each remaining trader and stops tracking it once conversion succeeds.
 * A failed conversion keeps the trader tracked, so it is tried again on a later tick.
 */
package art.arcane.pepsied.villagerordinance.villager.hook;

import art.arcane.pepsied.villagerordinance.VillagerOrdinance;
import art.arcane.pepsied.villagerordinance.compat.Minecraft12111Compat;
import art.arcane.pepsied.villagerordinance.config.GameplayConfigModel;
import art.arcane.pepsied.villagerordinance.config.VillagerOrdinanceConfigState;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.npc.wanderingtrader.WanderingTrader;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

public final class WanderingTraderSettlementRuntime {
    /**
     * Number of happy-villager particles burst at the new villager when it settles.
     */
    private static final int SETTLEMENT_PARTICLE_COUNT = 24;

    private final Map<UUID, WanderingTrader> trackedTraders = new ConcurrentHashMap<>();

    public void handleWanderingTraderLoad(WanderingTrader trader) {
        WanderingTrader nonNullTrader = Objects.requireNonNull(trader, "trader");
        this.trackedTraders.put(nonNullTrader.getUUID(), nonNullTrader);
    }

    public void handleWanderingTraderUnload(WanderingTrader trader) {
        this.trackedTraders.remove(Objects.requireNonNull(trader, "trader").getUUID());
    }

    public void tick() {
        GameplayConfigModel gameplayConfig = VillagerOrdinanceConfigState.gameplay();
        for (Map.Entry<UUID, WanderingTrader> entry : this.trackedTraders.entrySet()) {
            WanderingTrader trader = entry.getValue();
            // The pattern binds serverLevel for the settle call; non-server, dead or removed
            // traders are dropped.
            if (!(trader.level() instanceof ServerLevel serverLevel) || !trader.isAlive() || trader.isRemoved()) {
                this.trackedTraders.remove(entry.getKey());
                continue;
            }

            // Short-circuit order reads the config flag first, and the conversion runs only for a
            // trader that passes shouldSettle.
            if (gameplayConfig.villagers().exhaustedWanderingTradersSettle() && this.shouldSettle(trader) && this.settleTrader(serverLevel, trader)) {
                this.trackedTraders.remove(entry.getKey());
            }
        }
    }

    public void clear() {
        this.trackedTraders.clear();
    }

    /**
     * Settles only a trader nobody is trading with that has at least one offer and none left in
     * stock; an empty offer list returns false, so a trader without offers never settles.
     */
    private boolean shouldSettle(WanderingTrader trader) {
        if (trader.getTradingPlayer() != null) {
            return false;
        }

        MerchantOffers offers = trader.getOffers();
        if (offers.isEmpty()) {
            return false;
        }

        for (MerchantOffer offer : offers) {
            if (!offer.isOutOfStock()) {
                return false;
            }
        }

        return true;
    }

    private boolean settleTrader(ServerLevel serverLevel, WanderingTrader trader) {
        // Converts the trader into a villager with an empty callback; a null result means the
        // conversion did not happen.
        Villager villager = trader.convertTo(EntityType.VILLAGER, ConversionParams.single(trader, false, false), converted -> {
        });
        if (villager == null) {
            VillagerOrdinance.LOGGER.warn("Failed to settle wandering trader {}", trader.getUUID());
            return false;
        }

        // Trade state is reset both before and after the inventory copy and brain refresh. This
        // leaves the biome's villager type, no profession, level 1, zero xp and no offers,
        // whatever the steps in between left behind.
        this.resetSettledVillagerTradeState(serverLevel, villager);
        villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
        villager.getBrain().eraseMemory(MemoryModuleType.LAST_WORKED_AT_POI);
        // Negative ages are clamped to 0, so e.g. a trader age of -100 becomes 0 and the villager
        // is an adult.
        villager.setAge(Math.max(0, trader.getAge()));
        // Marked persistent so the settled villager does not despawn.
        villager.setPersistenceRequired();
        this.copyTraderInventory(trader, villager);
        villager.refreshBrain(serverLevel);
        this.resetSettledVillagerTradeState(serverLevel, villager);

        serverLevel.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                villager.getX(),
                villager.getY() + 1.0D,
                villager.getZ(),
                SETTLEMENT_PARTICLE_COUNT,
                0.35D,
                0.45D,
                0.35D,
                0.02D
        );
        // A null player means nobody is excluded from hearing the celebrate sound.
        serverLevel.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_CELEBRATE, villager.getSoundSource(), 1.0F, 1.0F);

        VillagerOrdinance.LOGGER.debug("Settled wandering trader {} into villager {}", trader.getUUID(), villager.getUUID());
        return true;
    }

    private void copyTraderInventory(WanderingTrader trader, Villager villager) {
        // Copies only the slots both inventories have; e.g. sizes 8 and 5 copy slots 0 to 4. Each
        // stack is copied, so the two entities never share an ItemStack.
        int slotCount = Math.min(trader.getInventory().getContainerSize(), villager.getInventory().getContainerSize());
        for (int slot = 0; slot < slotCount; slot++) {
            ItemStack stack = trader.getInventory().getItem(slot);
            villager.getInventory().setItem(slot, stack.copy());
        }
        villager.getInventory().setChanged();
    }

    /**
     * The type comes from the biome at the villager's current block position.
     */
    private void resetSettledVillagerTradeState(ServerLevel serverLevel, Villager villager) {
        villager.setVillagerData(villager.getVillagerData()
                .withType(Minecraft12111Compat.villagerTypeHolder(VillagerType.byBiome(serverLevel.getBiome(villager.blockPosition()))))
                .withProfession(Minecraft12111Compat.villagerProfessionHolder(VillagerProfession.NONE))
                .withLevel(1));
        villager.setVillagerXp(0);
        villager.setOffers(new MerchantOffers());
    }
}
