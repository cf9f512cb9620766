// Plain stand-in for Minecraft's Vec3i, which is not served here.
package net.minecraft.core;

public class Vec3i {
    /**
     * These are final here, while Minecraft's Vec3i keeps its coordinates changeable through
     * protected setters that mutable subclasses use.
     */
    private final int x;
    private final int y;
    private final int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Vec3i vec && this.x == vec.x && this.y == vec.y && this.z == vec.z;
    }

    @Override
    public int hashCode() {
        return (this.y + this.z * 31) * 31 + this.x;
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.z + "]";
    }
}
