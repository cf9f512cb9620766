// Plain stand-in for Minecraft's GlobalPos, which is not served here.
package net.minecraft.core;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.Level;

/**
 * A block position in a given dimension. Saved as {dimension: "ns:path", pos: [x, y, z]}.
 */
public record GlobalPos(ResourceKey<Level> dimension, BlockPos pos) {
    /**
     * Reads and writes a list of four strings (dimension, x, y, z), unlike the game's codec, which
     * uses a map with a dimension field and an int-array pos.
     */
    public static final Codec<GlobalPos> CODEC = Codec.STRING.listOf().xmap(
            parts -> new GlobalPos(
                    ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(parts.get(0))),
                    new BlockPos(Integer.parseInt(parts.get(1)), Integer.parseInt(parts.get(2)), Integer.parseInt(parts.get(3)))
            ),
            globalPos -> List.of(
                    globalPos.dimension.identifier().toString(),
                    Integer.toString(globalPos.pos.getX()),
                    Integer.toString(globalPos.pos.getY()),
                    Integer.toString(globalPos.pos.getZ())
            )
    );

    public GlobalPos {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(pos, "pos");
    }

    public static GlobalPos of(ResourceKey<Level> dimension, BlockPos pos) {
        return new GlobalPos(dimension, pos);
    }
}
