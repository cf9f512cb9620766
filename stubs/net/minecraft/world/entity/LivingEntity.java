// Plain stand-in for Minecraft's LivingEntity, which is not served here.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * An entity with health, a brain, effects and items in hand. Saves "Health" and "Brain" (its
 * memories) on top of what Entity saves.
 */
public abstract class LivingEntity extends Entity {
    public static final String MAX_HEALTH = "minecraft:max_health";
    private static final double DEFAULT_MAX_HEALTH = 20.0D;

    public float yBodyRot;
    public float yHeadRot;
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private Brain<?> brain = new Brain<>();
    private float health;
    private ItemStack mainHandItem = ItemStack.EMPTY;
    private ItemStack offhandItem = ItemStack.EMPTY;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes.setBaseValue(MAX_HEALTH, DEFAULT_MAX_HEALTH);
        this.health = this.getMaxHealth();
    }

    public Brain<?> getBrain() {
        return this.brain;
    }

    protected void setBrain(Brain<?> brain) {
        this.brain = Objects.requireNonNull(brain, "brain");
    }

    public AttributeMap getAttributes() {
        return this.attributes;
    }

    public float getHealth() {
        return this.health;
    }

    /**
     * Kept between 0 and the maximum health.
     */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, this.getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) this.attributes.getValue(MAX_HEALTH);
    }

    public void heal(float amount) {
        if (this.health > 0.0F) {
            this.setHealth(this.health + amount);
        }
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && this.health > 0.0F;
    }

    public boolean isBaby() {
        return false;
    }

    /**
     * Replaces an effect of the same kind; always true here.
     */
    public boolean addEffect(MobEffectInstance effect) {
        // Minecraft instead refuses an effect the entity cannot take and merges a new instance
        // into one already active; no such check or merge happens here.
        this.activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return this.activeEffects.containsKey(effect);
    }

    /**
     * Null when the entity does not have the effect.
     */
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return this.activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return this.activeEffects.remove(effect) != null;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? this.mainHandItem : this.offhandItem;
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        Objects.requireNonNull(stack, "stack");
        if (hand == InteractionHand.MAIN_HAND) {
            this.mainHandItem = stack;
        } else {
            this.offhandItem = stack;
        }
    }

    public ItemStack getMainHandItem() {
        return this.getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return this.getItemInHand(InteractionHand.OFF_HAND);
    }

    public boolean isSleeping() {
        return this.sleepingPos != null;
    }

    public void startSleeping(BlockPos bedPos) {
        this.sleepingPos = Objects.requireNonNull(bedPos, "bedPos");
    }

    public void stopSleeping() {
        this.sleepingPos = null;
    }

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /**
     * Memories count down and effects run out.
     */
    @Override
    public void tick() {
        super.tick();
        this.brain.tick();
        this.activeEffects.values().removeIf(effect -> !effect.tick());
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Only health and memories are written here; Minecraft also saves active effects and
        // attributes, so this stub loses them across a save and load.
        super.addAdditionalSaveData(output);
        output.store("Health", Codec.FLOAT, this.health);
        Tag brainTag = this.brain.serialize(NbtOps.INSTANCE);
        if (brainTag instanceof CompoundTag compound) {
            output.store("Brain", CompoundTag.CODEC, compound);
        }
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("Health", Codec.FLOAT).ifPresent(this::setHealth);
        input.read("Brain", CompoundTag.CODEC).ifPresent(tag -> this.brain.deserialize(NbtOps.INSTANCE, tag));
    }
}
