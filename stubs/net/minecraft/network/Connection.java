// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.network;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

/** One end of a player's link: the mod channels its remote end has (none for a client without the mod), and a sink for sent packets. */
public class Connection {
    private final Set<Identifier> remoteChannels;
    private volatile Consumer<Packet<?>> sink = packet -> {};

    public Connection(Set<Identifier> remoteChannels) { this.remoteChannels = Set.copyOf(remoteChannels); }

    public Set<Identifier> getRemoteChannels() { return remoteChannels; }

    /** Where packets sent through this connection go (set by whoever plays the other end). */
    public void setSink(Consumer<Packet<?>> sink) { this.sink = sink; }

    public void send(Packet<?> packet) { sink.accept(packet); }
}
