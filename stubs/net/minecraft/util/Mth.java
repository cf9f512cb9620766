// Plain stand-in for Minecraft's Mth, which is not served here.
package net.minecraft.util;

/**
 * Small maths helpers.
 */
public final class Mth {
    private Mth() {
    }

    /**
     * The largest int not above the value, e.g. -0.5 gives -1.
     */
    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static double atan2(double y, double x) {
        return Math.atan2(y, x);
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
