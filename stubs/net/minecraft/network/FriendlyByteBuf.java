// Plain stand-in for Minecraft's FriendlyByteBuf, which is not served here.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.UUID;

/**
 * Wraps a netty buffer. Strings are written as a VarInt byte length and UTF-8 bytes, at most 32767
 * characters; UUIDs as two longs.
 */
public class FriendlyByteBuf {
    private static final int MAX_STRING_LENGTH = 32767;

    private final ByteBuf source;

    /**
     * Minecraft's FriendlyByteBuf extends netty's ByteBuf, but this stub is not a ByteBuf and
     * offers only the methods below.
     */
    public FriendlyByteBuf(ByteBuf source) {
        this.source = Objects.requireNonNull(source, "source");
    }

    /**
     * A copy of the readable bytes, with its own indices.
     */
    public ByteBuf copy() {
        return this.source.copy();
    }

    public int readableBytes() {
        return this.source.readableBytes();
    }

    public FriendlyByteBuf writeBytes(ByteBuf bytes) {
        this.source.writeBytes(bytes);
        return this;
    }

    /**
     * Moves length bytes from the other buffer's reader index into this one.
     */
    public FriendlyByteBuf writeBytes(FriendlyByteBuf bytes, int length) {
        this.source.writeBytes(bytes.source, length);
        return this;
    }

    public FriendlyByteBuf writeBoolean(boolean value) {
        this.source.writeBoolean(value);
        return this;
    }

    public boolean readBoolean() {
        return this.source.readBoolean();
    }

    public FriendlyByteBuf writeInt(int value) {
        this.source.writeInt(value);
        return this;
    }

    public int readInt() {
        return this.source.readInt();
    }

    public FriendlyByteBuf writeLong(long value) {
        this.source.writeLong(value);
        return this;
    }

    public long readLong() {
        return this.source.readLong();
    }

    public FriendlyByteBuf writeDouble(double value) {
        this.source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return this.source.readDouble();
    }

    public FriendlyByteBuf writeUUID(UUID value) {
        this.source.writeLong(value.getMostSignificantBits());
        this.source.writeLong(value.getLeastSignificantBits());
        return this;
    }

    public UUID readUUID() {
        return new UUID(this.source.readLong(), this.source.readLong());
    }

    public FriendlyByteBuf writeUtf(String value) {
        if (value.length() > MAX_STRING_LENGTH) {
            // This stub throws IllegalArgumentException for a string that is too long, whereas
            // Minecraft's FriendlyByteBuf throws netty's EncoderException.
            throw new IllegalArgumentException("String too big (was " + value.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        this.writeVarInt(bytes.length);
        this.source.writeBytes(bytes);
        return this;
    }

    public String readUtf() {
        int byteLength = this.readVarInt();
        if (byteLength < 0 || byteLength > MAX_STRING_LENGTH * 3 || byteLength > this.source.readableBytes()) {
            // Bad lengths here, and the too-long check below, throw IllegalStateException, whereas
            // Minecraft's FriendlyByteBuf throws netty's DecoderException in these cases.
            throw new IllegalStateException("Bad string length " + byteLength);
        }
        byte[] bytes = new byte[byteLength];
        this.source.readBytes(bytes);
        String value = new String(bytes, StandardCharsets.UTF_8);
        if (value.length() > MAX_STRING_LENGTH) {
            throw new IllegalStateException("String too big (was " + value.length() + " characters, max " + MAX_STRING_LENGTH + ")");
        }
        return value;
    }

    private void writeVarInt(int value) {
        int remaining = value;
        while ((remaining & ~0x7F) != 0) {
            this.source.writeByte((remaining & 0x7F) | 0x80);
            remaining >>>= 7;
        }
        this.source.writeByte(remaining);
    }

    private int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte next = this.source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt too big");
    }
}
