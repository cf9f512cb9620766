// Plain stand-in for Minecraft's KeyboardHandler, which is not served here.
package net.minecraft.client;

import java.util.Objects;

import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;

import org.lwjgl.glfw.GLFW;

/**
 * Takes key and character input: keys go to the open screen, or count as clicks of the key
 * mappings bound to them when no screen is open. Also holds the clipboard.
 */
public class KeyboardHandler {
    private final Minecraft minecraft;
    /**
     * Kept in memory here; Minecraft reads and writes the system clipboard through GLFW.
     */
    private String clipboard = "";

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * action is GLFW_PRESS, GLFW_REPEAT or GLFW_RELEASE.
     */
    public void keyPress(int action, KeyEvent event) {
        Objects.requireNonNull(event, "event");
        this.minecraft.getWindow().setKeyDown(event.key(), action != GLFW.GLFW_RELEASE);
        if (this.minecraft.screen != null) {
            if (action == GLFW.GLFW_RELEASE) {
                this.minecraft.screen.keyReleased(event);
            } else {
                this.minecraft.screen.keyPressed(event);
            }
            return;
        }
        if (action == GLFW.GLFW_PRESS) {
            for (KeyMapping keyMapping : this.minecraft.options.keyMappings) {
                keyMapping.click(event);
            }
        }
    }

    public void charTyped(CharacterEvent event) {
        if (this.minecraft.screen != null) {
            this.minecraft.screen.charTyped(event);
        }
    }

    public String getClipboard() {
        return this.clipboard;
    }

    public void setClipboard(String clipboard) {
        this.clipboard = Objects.requireNonNull(clipboard, "clipboard");
    }
}
