// Plain stand-in for Forge's ServerStoppedEvent, which is not served here.
package net.minecraftforge.event.server;

/**
 * Posted once the server has stopped.
 */
public final class ServerStoppedEvent {
}
