// Plain stand-in for Forge's ChannelBuilder, which is not served here.
package net.minecraftforge.network;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class ChannelBuilder {
    private final Identifier name;
    private int networkProtocolVersion;
    private Channel.VersionTest acceptedVersions = (status, version) -> true;

    private ChannelBuilder(Identifier name) {
        this.name = name;
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(Objects.requireNonNull(name, "name"));
    }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.networkProtocolVersion = version;
        return this;
    }

    public ChannelBuilder acceptedVersions(Channel.VersionTest test) {
        this.acceptedVersions = Objects.requireNonNull(test, "test");
        return this;
    }

    /**
     * In a singleplayer game the client and the integrated server run the same channel, so each
     * end sees the other's present at the same version; throws when the channel refuses that.
     */
    public SimpleChannel simpleChannel() {
        if (!this.acceptedVersions.accepts(Channel.VersionTest.Status.PRESENT, this.networkProtocolVersion)) {
            throw new IllegalStateException("Channel " + this.name + " refuses its own version " + this.networkProtocolVersion);
        }
        return new SimpleChannel(this.name);
    }
}
