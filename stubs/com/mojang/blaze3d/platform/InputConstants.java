// Plain stand-in for Minecraft's InputConstants, which is not served here.
package com.mojang.blaze3d.platform;

/**
 * Keys by code; -1 is no key.
 */
public final class InputConstants {
    public static final Key UNKNOWN = new Key(-1);

    private InputConstants() {
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }

    public enum Type {
        KEYSYM;

        public Key getOrCreate(int keyCode) {
            // Creates a new Key on every call, whereas the game caches them.
            return new Key(keyCode);
        }
    }

    public static final class Key {
        private final int value;

        private Key(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
