// Plain stand-in for Minecraft's Mob, which is not served here.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A living entity that acts on its own: goals, navigation, a look control, a leash. Saves
 * "PersistenceRequired", "LeftHanded" and "CanPickUpLoot".
 */
public abstract class Mob extends LivingEntity {
    private static final int MAX_HEAD_X_ROT = 40;

    protected final GoalSelector goalSelector = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private boolean persistenceRequired;
    private boolean leftHanded;
    private boolean canPickUpLoot;
    private boolean aggressive;
    private Entity leashHolder;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation getNavigation() {
        return this.navigation;
    }

    public LookControl getLookControl() {
        return this.lookControl;
    }

    public int getMaxHeadXRot() {
        return MAX_HEAD_X_ROT;
    }

    public boolean canPickUpLoot() {
        return this.canPickUpLoot;
    }

    public void setCanPickUpLoot(boolean canPickUpLoot) {
        this.canPickUpLoot = canPickUpLoot;
    }

    public boolean isLeftHanded() {
        return this.leftHanded;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public boolean isAggressive() {
        return this.aggressive;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public boolean isLeashed() {
        return this.leashHolder != null;
    }

    /**
     * Ties the mob to the holder; the packet flag is not modelled.
     */
    public void setLeashedTo(Entity holder, boolean sendPacket) {
        this.leashHolder = holder;
    }

    /**
     * Sets the mob up after it spawns; here it only passes the group data on.
     */
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData groupData) {
        // Changes nothing, unlike Minecraft, which also makes the mob left-handed by random chance
        // here.
        return groupData;
    }

    /**
     * Replaces this mob with a new one of the given type in the same place: name, rotation,
     * persistence and handedness carry over, equipment and loot pick-up as the params say. The
     * callback runs before the new mob joins the level; this one is discarded. Null when this mob
     * is already removed or the type cannot be created.
     */
    public <T extends Mob> T convertTo(EntityType<T> type, ConversionParams params, ConversionParams.AfterConversion<T> afterConversion) {
        if (this.isRemoved()) {
            return null;
        }
        T converted = type.create(this.level(), EntitySpawnReason.CONVERSION);
        if (converted == null) {
            return null;
        }
        // Active effects and the leash do not carry over, unlike Minecraft.
        converted.snapTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), this.getXRot());
        converted.yBodyRot = this.yBodyRot;
        converted.yHeadRot = this.yHeadRot;
        converted.setCustomName(this.getCustomName());
        converted.setSilent(this.isSilent());
        Mob convertedMob = converted;
        convertedMob.persistenceRequired = this.persistenceRequired;
        convertedMob.leftHanded = this.leftHanded;
        if (params.keepEquipment()) {
            for (InteractionHand hand : InteractionHand.values()) {
                converted.setItemInHand(hand, this.getItemInHand(hand).copy());
            }
        }
        if (params.preserveCanPickUpLoot()) {
            convertedMob.canPickUpLoot = this.canPickUpLoot;
        }
        afterConversion.finalizeConversion(converted);
        // Always discards this mob; the conversion type in the params is ignored, while Minecraft
        // keeps the old mob for a split conversion.
        this.discard();
        this.level().addFreshEntity(converted);
        return converted;
    }

    /**
     * Goals run, then the mob walks its path.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.isAlive()) {
            this.goalSelector.tick();
            this.navigation.tick();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.store("PersistenceRequired", Codec.BOOL, this.persistenceRequired);
        output.store("LeftHanded", Codec.BOOL, this.leftHanded);
        output.store("CanPickUpLoot", Codec.BOOL, this.canPickUpLoot);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        input.read("PersistenceRequired", Codec.BOOL).ifPresent(value -> this.persistenceRequired = value);
        input.read("LeftHanded", Codec.BOOL).ifPresent(value -> this.leftHanded = value);
        input.read("CanPickUpLoot", Codec.BOOL).ifPresent(value -> this.canPickUpLoot = value);
    }
}
