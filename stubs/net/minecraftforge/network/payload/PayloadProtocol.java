// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.network.payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.network.Channel;

public final class PayloadProtocol<B extends FriendlyByteBuf, P extends CustomPacketPayload> {
    private final Channel<P> channel;

    public PayloadProtocol(Channel<P> channel) { this.channel = channel; }

    /**
     * Unlike Forge, no protocol phase is kept, so flows from either protocol add to the one shared
     * channel.
     */
    public PayloadProtocol<RegistryFriendlyByteBuf, P> play() { return new PayloadProtocol<>(channel); }

    public PayloadFlow<B, P> clientbound() { return new PayloadFlow<>(channel, true); }

    public PayloadFlow<B, P> serverbound() { return new PayloadFlow<>(channel, false); }
}
