// Plain stand-in for Minecraft's Entity, which is not served here.
package net.minecraft.world.entity;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Anything in a level: type, UUID, position, rotation, tags, a custom name and a removed flag, in a
 * 0.6 by 1.8 box. saveWithoutId writes "UUID", "Pos", "Rotation", "Tags" and "CustomName", then the
 * subclass's values; load reads the same back.
 */
public abstract class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double WIDTH = 0.6D;
    private static final double HEIGHT = 1.8D;
    private static final double EYE_HEIGHT = 1.62D;

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final RandomSource random = RandomSource.create();
    private final EntityType<?> type;
    private final Level level;
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private final Set<String> tags = new LinkedHashSet<>();
    private boolean removed;
    private Component customName;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private boolean silent;

    protected Entity(EntityType<?> type, Level level) {
        this.type = Objects.requireNonNull(type, "type");
        this.level = Objects.requireNonNull(level, "level");
    }

    public EntityType<?> getType() {
        return this.type;
    }

    public Level level() {
        return this.level;
    }

    public UUID getUUID() {
        return this.uuid;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(this.x, this.y, this.z);
    }

    /**
     * Moves and turns the entity at once.
     */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        this.setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public Set<String> entityTags() {
        return Collections.unmodifiableSet(this.tags);
    }

    public boolean addTag(String tag) {
        return this.tags.add(Objects.requireNonNull(tag, "tag"));
    }

    public boolean isRemoved() {
        return this.removed;
    }

    public void discard() {
        this.removed = true;
    }

    /**
     * Called once per server tick while the entity is in its level.
     */
    public void tick() {
    }

    /**
     * This stub writes only these fields; Minecraft's saveWithoutId also stores others, such as
     * "Motion".
     */
    public void saveWithoutId(ValueOutput output) {
        output.putIntArray("UUID", uuidToIntArray(this.uuid));
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(this.x, this.y, this.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(this.yRot, this.xRot));
        if (!this.tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(this.tags));
        }
        this.saveCustomName(output);
        this.addAdditionalSaveData(output);
    }

    /**
     * Values missing from the input keep their current value.
     */
    public void load(ValueInput input) {
        input.getIntArray("UUID").filter(ints -> ints.length == 4).ifPresent(ints -> this.uuid = uuidFromIntArray(ints));
        input.read("Pos", Codec.DOUBLE.listOf()).filter(pos -> pos.size() == 3).ifPresent(pos -> this.setPos(pos.get(0), pos.get(1), pos.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(rotation -> rotation.size() == 2).ifPresent(rotation -> {
            this.yRot = rotation.get(0);
            this.xRot = rotation.get(1);
        });
        this.tags.clear();
        input.read("Tags", Codec.STRING.listOf()).ifPresent(this.tags::addAll);
        this.loadCustomName(input);
        this.readAdditionalSaveData(input);
    }

    protected void addAdditionalSaveData(ValueOutput output) {
    }

    protected void readAdditionalSaveData(ValueInput input) {
    }

    private static int[] uuidToIntArray(UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        return new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    private static UUID uuidFromIntArray(int[] ints) {
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    public int getId() {
        return this.id;
    }

    public void setUUID(UUID uuid) {
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }

    public double getZ() {
        return this.z;
    }

    /**
     * Fixed eye height in this stub; Minecraft takes the eye height from the entity's dimensions.
     */
    public double getEyeY() {
        return this.y + EYE_HEIGHT;
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return this.distanceToSqr(other.x, other.y, other.z);
    }

    /**
     * A 0.6 wide, 1.8 high box standing on the entity's position.
     */
    public AABB getBoundingBox() {
        double half = WIDTH / 2.0D;
        return new AABB(this.x - half, this.y, this.z - half, this.x + half, this.y + HEIGHT, this.z + half);
    }

    public Vec3 getDeltaMovement() {
        return this.deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        this.deltaMovement = new Vec3(x, y, z);
    }

    public RandomSource getRandom() {
        return this.random;
    }

    public boolean isAlive() {
        return !this.removed;
    }

    public boolean removeTag(String tag) {
        return this.tags.remove(tag);
    }

    /**
     * Tells game-event listeners what happened; nothing listens here.
     */
    public void gameEvent(Holder<GameEvent> event, Entity cause) {
    }

    public Entity getVehicle() {
        return this.vehicle;
    }

    public boolean isPassenger() {
        return this.vehicle != null;
    }

    /**
     * Only sets this entity's vehicle in this stub; Minecraft also adds the entity to the
     * vehicle's passengers, can refuse the ride and returns whether it started.
     */
    public void startRiding(Entity vehicle) {
        this.vehicle = vehicle;
    }

    public boolean isSilent() {
        return this.silent;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean hasCustomName() {
        return this.customName != null;
    }

    public Component getCustomName() {
        return this.customName;
    }

    public void setCustomName(Component customName) {
        this.customName = customName;
    }

    /**
     * The custom name, else the type's name.
     */
    public Component getDisplayName() {
        return this.customName != null ? this.customName : this.type.getDescription();
    }

    /**
     * The custom name is kept as "CustomName", the component's JSON text.
     */
    private void saveCustomName(ValueOutput output) {
        if (this.customName != null) {
            ComponentSerialization.CODEC.encodeStart(JsonOps.INSTANCE, this.customName).result()
                    .ifPresent(json -> output.store("CustomName", Codec.STRING, json.toString()));
        }
    }

    private void loadCustomName(ValueInput input) {
        this.customName = input.read("CustomName", Codec.STRING)
                .flatMap(json -> ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(json)).result())
                .orElse(null);
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }
}
