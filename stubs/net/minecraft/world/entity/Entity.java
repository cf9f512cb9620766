// Plain stand-in for Minecraft's Entity, which is not served here.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Anything in a level: type, UUID, position, rotation, tags and a removed flag. saveWithoutId writes
 * "UUID", "Pos", "Rotation" and "Tags", then the subclass's values; load reads the same back.
 */
public abstract class Entity {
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

    public void saveWithoutId(ValueOutput output) {
        output.putIntArray("UUID", uuidToIntArray(this.uuid));
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(this.x, this.y, this.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(this.yRot, this.xRot));
        if (!this.tags.isEmpty()) {
            output.store("Tags", Codec.STRING.listOf(), List.copyOf(this.tags));
        }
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
}
