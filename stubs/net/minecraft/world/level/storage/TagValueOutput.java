// Plain stand-in for Minecraft's TagValueOutput, which is not served here.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/**
 * Writes values into a compound tag, with registry-aware ops; a value that fails to encode is
 * reported and left out.
 */
public final class TagValueOutput implements ValueOutput {
    private final ProblemReporter problemReporter;
    private final DynamicOps<Tag> ops;
    private final CompoundTag output = new CompoundTag();

    private TagValueOutput(ProblemReporter problemReporter, DynamicOps<Tag> ops) {
        this.problemReporter = Objects.requireNonNull(problemReporter, "problemReporter");
        this.ops = ops;
    }

    public static TagValueOutput createWithContext(ProblemReporter problemReporter, HolderLookup.Provider lookup) {
        return new TagValueOutput(problemReporter, lookup.createSerializationContext(NbtOps.INSTANCE));
    }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        DataResult<Tag> encoded = codec.encodeStart(this.ops, value);
        if (encoded instanceof DataResult.Error<Tag> error) {
            this.problemReporter.report("Failed to encode " + key + ": " + error.message());
        } else {
            this.output.put(key, encoded.getOrThrow());
        }
    }

    /**
     * This stub writes only codec values and int arrays; Minecraft's class also writes plain
     * numbers, strings, children and lists.
     */
    @Override
    public void putIntArray(String key, int[] value) {
        this.output.put(key, new IntArrayTag(value));
    }

    public CompoundTag buildResult() {
        return this.output;
    }
}
