// Plain stand-in for Minecraft's DataComponentHolder, which is not served here.
package net.minecraft.core.component;

public interface DataComponentHolder {
    DataComponentMap getComponents();

    /**
     * Null when the type is not set.
     */
    default <T> T get(DataComponentType<? extends T> type) {
        return this.getComponents().get(type);
    }

    default <T> T getOrDefault(DataComponentType<? extends T> type, T defaultValue) {
        return this.getComponents().getOrDefault(type, defaultValue);
    }
}
