// Plain stand-in for Minecraft's NumericTag, which is not served here.
package net.minecraft.nbt;

public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag {
    Number box();

    default byte byteValue() {
        return this.box().byteValue();
    }

    default short shortValue() {
        return this.box().shortValue();
    }

    default int intValue() {
        return this.box().intValue();
    }

    default long longValue() {
        return this.box().longValue();
    }

    default float floatValue() {
        return this.box().floatValue();
    }

    default double doubleValue() {
        return this.box().doubleValue();
    }
}
