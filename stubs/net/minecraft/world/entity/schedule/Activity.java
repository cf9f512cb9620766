// Plain stand-in for Minecraft's Activity, which is not served here.
package net.minecraft.world.entity.schedule;

/**
 * What a brain is busy with.
 */
public final class Activity {
    public static final Activity PANIC = new Activity("panic");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
