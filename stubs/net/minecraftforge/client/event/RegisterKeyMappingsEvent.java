// Plain stand-in for Forge's RegisterKeyMappingsEvent, which is not served here.
package net.minecraftforge.client.event;

import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Posted by the loader while the client starts; mods add their key mappings to the game's options,
 * so the keyboard clicks them.
 */
public final class RegisterKeyMappingsEvent {
    public static final EventBus<RegisterKeyMappingsEvent> BUS = EventBus.create(MinecraftForge.EVENT_BUS, RegisterKeyMappingsEvent.class);

    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = Objects.requireNonNull(options, "options");
    }

    public void register(KeyMapping keyMapping) {
        Objects.requireNonNull(keyMapping, "keyMapping");
        if (!Arrays.asList(this.options.keyMappings).contains(keyMapping)) {
            this.options.keyMappings = Arrays.copyOf(this.options.keyMappings, this.options.keyMappings.length + 1);
            this.options.keyMappings[this.options.keyMappings.length - 1] = keyMapping;
        }
    }
}
