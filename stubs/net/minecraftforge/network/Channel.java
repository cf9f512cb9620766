// Plain stand-in for Forge's Channel, which is not served here.
package net.minecraftforge.network;

public final class Channel {
    private Channel() {
    }

    /**
     * Whether a channel accepts the other side's channel, given as present and its version.
     */
    @FunctionalInterface
    public interface VersionTest {
        boolean accepts(Status status, int version);

        enum Status {
            PRESENT
        }
    }
}
