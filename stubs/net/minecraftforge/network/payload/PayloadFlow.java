// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.network.payload;

import java.util.function.BiConsumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.Channel;

public final class PayloadFlow<B extends FriendlyByteBuf, P extends CustomPacketPayload> {
    private final Channel<P> channel;
    private final boolean clientbound;

    PayloadFlow(Channel<P> channel, boolean clientbound) {
        this.channel = channel;
        this.clientbound = clientbound;
    }

    public <M extends P> PayloadFlow<B, P> addMain(CustomPacketPayload.Type<M> type, StreamCodec<? super B, M> codec, BiConsumer<M, CustomPayloadEvent.Context> handler) {
        channel.add(clientbound, type, codec, handler);
        return this;
    }

    /** The channel of the protocol, with every payload of both flows. */
    public Channel<P> build() { return channel.build(); }
}
