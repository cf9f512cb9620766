// Plain stand-in for Minecraft's SpecialModelRenderers, which is not served here.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/**
 * The registry of special model renderer types; mods register theirs by mixin.
 */
public final class SpecialModelRenderers {
    private static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();
    private static final Codec<MapCodec<? extends SpecialModelRenderer.Unbaked>> TYPE_CODEC = ID_MAPPER.codec(Identifier.CODEC);

    /**
     * The "model" object of a special item model definition: its "type" names a registered
     * renderer type, whose codec reads the rest of the object.
     */
    public static final Codec<SpecialModelRenderer.Unbaked> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, SpecialModelRenderer.Unbaked input) {
            // Encoding always fails in this stub; Minecraft's dispatch codec can write these too.
            return DataResult.error(() -> "Special model renderers are only read here");
        }

        @Override
        public <T> DataResult<SpecialModelRenderer.Unbaked> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(fields -> fields.containsKey("type")
                    ? TYPE_CODEC.parse(ops, fields.get("type")).flatMap(type -> type.decode(ops, fields).map(SpecialModelRenderer.Unbaked.class::cast))
                    : DataResult.error(() -> "No type in " + input));
        }
    };

    private SpecialModelRenderers() {
    }

    /**
     * Registers the game's own renderer types, none of which is stood in here.
     */
    public static void bootstrap() {
    }
}
