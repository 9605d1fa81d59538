// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * Delivers in-process: every payload is encoded to a RegistryFriendlyByteBuf and decoded again (a codec fault throws at send).
 * Clientbound: a custom-payload packet to the player's connection, which the local client hands to {@link #receive}.
 * Serverbound: the handler on the server thread, sent by the player {@link #setClientPlayer} names.
 */
public final class Channel<MSG> {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, Object> codec, BiConsumer<Object, CustomPayloadEvent.Context> handler) {}

    private static final Map<Identifier, Channel<?>> CHANNELS = new ConcurrentHashMap<>();
    private static volatile Supplier<ServerPlayer> clientPlayer = () -> null;
    private final Identifier name;
    private final Map<Identifier, Entry> clientbound = new ConcurrentHashMap<>(), serverbound = new ConcurrentHashMap<>();

    Channel(Identifier name) { this.name = name; }

    @SuppressWarnings("unchecked")
    public void add(boolean toClient, CustomPacketPayload.Type<?> type, StreamCodec<?, ?> codec, BiConsumer<?, CustomPayloadEvent.Context> handler) {
        (toClient ? clientbound : serverbound).put(type.id(), new Entry((StreamCodec<? super RegistryFriendlyByteBuf, Object>) codec, (BiConsumer<Object, CustomPayloadEvent.Context>) handler));
    }

    public Channel<MSG> build() {
        CHANNELS.put(name, this);
        return this;
    }

    /** The names of every channel built here: what a client with the mod has (and the server always has). */
    public static Set<Identifier> names() { return Set.copyOf(CHANNELS.keySet()); }

    /** The local client's player on the server: serverbound sends come from it (null: none connected). */
    public static void setClientPlayer(Supplier<ServerPlayer> player) { clientPlayer = player; }

    /** Hands a custom-payload packet the local client received to its clientbound handler; false when no channel knows it. */
    public static boolean receive(ClientboundCustomPayloadPacket packet) {
        for (Channel<?> channel : CHANNELS.values()) {
            Entry entry = channel.clientbound.get(packet.payload().type().id());
            if (entry != null) {
                entry.handler().accept(packet.payload(), new CustomPayloadEvent.Context(null));
                return true;
            }
        }
        return false;
    }

    public boolean isRemotePresent(Connection connection) { return connection != null && connection.getRemoteChannels().contains(name); }

    public void send(MSG message, PacketDistributor.PacketTarget target) {
        CustomPacketPayload payload = (CustomPacketPayload) message;
        boolean toClient = target.distributor() == PacketDistributor.PLAYER;
        ServerPlayer player = toClient ? (ServerPlayer) target.argument() : clientPlayer.get();
        if (player == null) throw new IllegalStateException("No local client is connected to send " + payload.type().id());
        Entry entry = (toClient ? clientbound : serverbound).get(payload.type().id());
        if (entry == null) throw new IllegalArgumentException("Channel " + name + " has no " + (toClient ? "clientbound " : "serverbound ") + payload.type().id());
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        Object copy;
        try {
            entry.codec().encode(buffer, payload);
            copy = entry.codec().decode(buffer);
            if (buffer.readableBytes() > 0) throw new IllegalStateException(payload.type().id() + " left " + buffer.readableBytes() + " bytes unread");
        } finally {
            buffer.release();
        }
        // Serverbound handlers run on the server thread here; Forge calls them on the network
        // thread.
        if (!toClient) player.level().getServer().execute(() -> entry.handler().accept(copy, new CustomPayloadEvent.Context(player)));
        else if (player.connection != null) player.connection.send(new ClientboundCustomPayloadPacket((CustomPacketPayload) copy));
    }
}
