// Plain stand-in for Minecraft's KeyMapping, which is not served here.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

/**
 * A named key binding in a controls category. Presses of its key while no screen is open count as
 * clicks, taken one at a time; -1 (InputConstants.UNKNOWN) is unbound and matches no key.
 */
public class KeyMapping {
    private final String name;
    private final Category category;
    private int keyCode;
    private int clickCount;

    /**
     * The type is ignored here, so a mapping is matched by key code whatever its input type.
     */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = Objects.requireNonNull(name, "name");
        this.keyCode = keyCode;
        this.category = Objects.requireNonNull(category, "category");
    }

    public boolean matches(KeyEvent event) {
        return this.keyCode != InputConstants.UNKNOWN.getValue() && event.key() == this.keyCode;
    }

    /**
     * The keyboard counts a press of this mapping's key.
     */
    void click(KeyEvent event) {
        if (this.matches(event)) {
            this.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (this.clickCount == 0) {
            return false;
        }
        this.clickCount--;
        return true;
    }

    /**
     * Binds the mapping to another key, as the controls screen does.
     */
    public void setKey(InputConstants.Key key) {
        this.keyCode = key.getValue();
    }

    public record Category(Identifier id) {
        public Category {
            Objects.requireNonNull(id, "id");
        }

        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
