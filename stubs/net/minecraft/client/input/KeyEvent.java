// Plain stand-in for Minecraft's KeyEvent, which is not served here.
package net.minecraft.client.input;

/**
 * A key pressed or released: its GLFW key code, scancode and modifier bits.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
}
