// Plain stand-in for Minecraft's CharacterEvent, which is not served here.
package net.minecraft.client.input;

/**
 * A character typed, as a code point, with the modifier bits held.
 */
public record CharacterEvent(int codepoint, int modifiers) {
}
