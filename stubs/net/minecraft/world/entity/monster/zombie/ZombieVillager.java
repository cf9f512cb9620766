// Plain stand-in for Minecraft's ZombieVillager, which is not served here.
package net.minecraft.world.entity.monster.zombie;

import com.mojang.serialization.Codec;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ConversionParams;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.ai.gossip.GossipType;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A zombie that was a villager and keeps its data, xp, offers and gossip. A cure started by a
 * player counts villagerConversionTime down; at 0 it turns back into a villager of the local biome
 * type, nauseous, and the curing player gains 20 major and 25 minor positive gossip. Saves
 * "VillagerData", "Xp", "Offers", "Gossips", "ConversionTime" (-1 when not converting) and
 * "ConversionPlayer".
 */
public class ZombieVillager extends Zombie {
    private static final int CURED_MAJOR_POSITIVE_GOSSIP = 20;
    private static final int CURED_MINOR_POSITIVE_GOSSIP = 25;
    private static final int CURED_NAUSEA_TICKS = 200;

    private VillagerData villagerData = new VillagerData(
            BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS),
            BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NONE),
            1
    );
    private int villagerXp;
    private MerchantOffers tradeOffers;
    private GossipContainer gossips;
    private boolean converting;
    private int villagerConversionTime;
    private UUID conversionStarter;

    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public VillagerData getVillagerData() {
        return this.villagerData;
    }

    public void setVillagerData(VillagerData villagerData) {
        this.villagerData = Objects.requireNonNull(villagerData, "villagerData");
    }

    public int getVillagerXp() {
        return this.villagerXp;
    }

    public void setVillagerXp(int villagerXp) {
        this.villagerXp = villagerXp;
    }

    public void setTradeOffers(MerchantOffers tradeOffers) {
        this.tradeOffers = tradeOffers;
    }

    public void setGossips(GossipContainer gossips) {
        this.gossips = gossips;
    }

    public boolean isConverting() {
        return this.converting;
    }

    /**
     * Begins the cure, which takes Weakness away.
     */
    private void startConverting(UUID conversionStarter, int villagerConversionTime) {
        this.conversionStarter = conversionStarter;
        this.villagerConversionTime = villagerConversionTime;
        this.converting = true;
        // Only Weakness is taken away here, while Minecraft's cure also gives Strength for the
        // whole conversion time and flags the zombie villager as converting for clients.
        this.removeEffect(MobEffects.WEAKNESS);
    }

    @Override
    public void tick() {
        super.tick();
        if (this.isAlive() && this.converting && this.level() instanceof ServerLevel) {
            // The cure counts down one tick per tick here, while Minecraft's zombie villager also
            // speeds it up when iron bars or beds are nearby.
            this.villagerConversionTime--;
            if (this.villagerConversionTime <= 0) {
                this.finishConversion();
            }
        }
    }

    private void finishConversion() {
        this.convertTo(EntityType.VILLAGER, ConversionParams.single(this, false, false), villager -> {
            // The villager takes the look of the biome it stands in, not the zombie's.
            villager.setVillagerData(this.villagerData.withType(BuiltInRegistries.VILLAGER_TYPE.getOrThrow(
                    VillagerType.byBiome(this.level().getBiome(this.blockPosition())))));
            if (this.gossips != null) {
                GossipContainer copied = this.gossips.copy();
                copied.getGossipEntries().forEach((target, entries) -> entries.forEach((type, value) -> villager.getGossips().add(target, type, value)));
            }
            if (this.tradeOffers != null) {
                villager.setOffers(this.tradeOffers.copy());
            }
            villager.setVillagerXp(this.villagerXp);
            villager.addEffect(new MobEffectInstance(MobEffects.NAUSEA, CURED_NAUSEA_TICKS, 0));
            // Minecraft also triggers the curing player's cured-zombie-villager advancement
            // criterion; this stub only adds the gossip.
            if (this.conversionStarter != null
                    && this.level() instanceof ServerLevel serverLevel
                    && serverLevel.getEntity(this.conversionStarter) instanceof Player player) {
                villager.getGossips().add(player.getUUID(), GossipType.MAJOR_POSITIVE, CURED_MAJOR_POSITIVE_GOSSIP);
                villager.getGossips().add(player.getUUID(), GossipType.MINOR_POSITIVE, CURED_MINOR_POSITIVE_GOSSIP);
            }
        });
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("VillagerData", VillagerData.CODEC, this.villagerData);
        output.store("Xp", Codec.INT, this.villagerXp);
        if (this.tradeOffers != null) {
            output.store("Offers", MerchantOffer.CODEC.listOf(), this.tradeOffers);
        }
        if (this.gossips != null) {
            output.store("Gossips", GossipContainer.CODEC, this.gossips.store());
        }
        output.store("ConversionTime", Codec.INT, this.converting ? this.villagerConversionTime : -1);
        if (this.conversionStarter != null) {
            // The UUID is written as text here, while Minecraft stores ConversionPlayer as an
            // int-array UUID.
            output.store("ConversionPlayer", Codec.STRING, this.conversionStarter.toString());
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("VillagerData", VillagerData.CODEC).ifPresent(this::setVillagerData);
        input.read("Xp", Codec.INT).ifPresent(this::setVillagerXp);
        input.read("Offers", MerchantOffer.CODEC.listOf()).ifPresent(saved -> {
            MerchantOffers offers = new MerchantOffers();
            offers.addAll(saved);
            this.tradeOffers = offers;
        });
        input.read("Gossips", GossipContainer.CODEC).ifPresent(entries -> {
            GossipContainer loaded = new GossipContainer();
            entries.forEach(entry -> loaded.add(entry.target(), entry.type(), entry.value()));
            this.gossips = loaded;
        });
        input.read("ConversionTime", Codec.INT).filter(time -> time >= 0).ifPresent(time -> {
            this.converting = true;
            this.villagerConversionTime = time;
        });
        input.read("ConversionPlayer", Codec.STRING).ifPresent(uuid -> this.conversionStarter = UUID.fromString(uuid));
    }

    /**
     * The game's own use of the zombie villager, when no mod takes it first: a golden apple on one
     * with Weakness starts a cure of 3600 to 6000 ticks and is eaten, unless the player is in
     * creative.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.GOLDEN_APPLE) || !this.hasEffect(MobEffects.WEAKNESS) || this.converting) {
            return InteractionResult.PASS;
        }
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        this.startConverting(player.getUUID(), 3600 + this.getRandom().nextInt(2401));
        return InteractionResult.SUCCESS_SERVER;
    }
}
