// Plain stand-in for Forge's RegisterClientCommandsEvent, which is not served here.
package net.minecraftforge.client.event;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Objects;

import net.minecraft.commands.CommandSourceStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.bus.EventBus;

/**
 * Posted when the client builds its command tree; each listener adds its commands.
 */
public final class RegisterClientCommandsEvent {
    public static final EventBus<RegisterClientCommandsEvent> BUS = EventBus.create(MinecraftForge.EVENT_BUS, RegisterClientCommandsEvent.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher;

    public RegisterClientCommandsEvent(CommandDispatcher<CommandSourceStack> dispatcher) {
        this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return this.dispatcher;
    }
}
