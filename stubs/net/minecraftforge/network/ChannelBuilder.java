// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraftforge.network.payload.PayloadProtocol;

/** Both ends run in this process with the same version; whether a remote has the channel is its Connection's business. */
public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    public ChannelBuilder networkProtocolVersion(int version) { return this; }

    /** Remotes without the channel may still join. */
    public ChannelBuilder optional() { return this; }

    public PayloadProtocol<FriendlyByteBuf, CustomPacketPayload> payloadChannel() { return new PayloadProtocol<>(new Channel<>(name)); }
}
