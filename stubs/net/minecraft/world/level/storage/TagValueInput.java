// Plain stand-in for Minecraft's TagValueInput, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Reads values out of a compound tag, with registry-aware ops; a value that fails to decode is
 * reported and read as empty.
 */
public final class TagValueInput implements ValueInput {
    private final ProblemReporter problemReporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter problemReporter, DynamicOps<Tag> ops, CompoundTag input) {
        this.problemReporter = Objects.requireNonNull(problemReporter, "problemReporter");
        this.ops = ops;
        this.input = Objects.requireNonNull(input, "input");
    }

    public static ValueInput create(ProblemReporter problemReporter, HolderLookup.Provider lookup, CompoundTag input) {
        return new TagValueInput(problemReporter, lookup.createSerializationContext(NbtOps.INSTANCE), input);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag value = this.input.get(key);
        if (value == null) {
            return Optional.empty();
        }
        DataResult<T> decoded = codec.parse(this.ops, value);
        if (decoded instanceof DataResult.Error<T> error) {
            this.problemReporter.report("Failed to decode " + key + ": " + error.message());
        }
        return decoded.result();
    }

    /**
     * This stub reads only codec values and int arrays; Minecraft's class also reads plain
     * numbers, strings, children and lists.
     */
    @Override
    public Optional<int[]> getIntArray(String key) {
        return this.input.getIntArray(key);
    }
}
