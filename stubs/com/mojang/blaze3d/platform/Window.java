// Plain stand-in for Minecraft's Window, which is not served here.
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The game window: its size in GUI pixels and the keys held down on it.
 */
public final class Window {
    private final int guiScaledWidth;
    private final int guiScaledHeight;
    private final Set<Integer> keysDown = ConcurrentHashMap.newKeySet();

    public Window(int guiScaledWidth, int guiScaledHeight) {
        this.guiScaledWidth = guiScaledWidth;
        this.guiScaledHeight = guiScaledHeight;
    }

    public int getGuiScaledWidth() {
        return this.guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return this.guiScaledHeight;
    }

    /**
     * What the keyboard reports when a key goes down or up.
     */
    public void setKeyDown(int key, boolean down) {
        // The game asks GLFW; here a key is down only when set through this method.
        if (down) {
            this.keysDown.add(key);
        } else {
            this.keysDown.remove(key);
        }
    }

    boolean isKeyDown(int key) {
        return this.keysDown.contains(key);
    }
}
