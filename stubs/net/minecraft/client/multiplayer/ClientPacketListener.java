// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.Channel;

/** The client's end of its link to a server in this process: mod payloads go to their channels, other packets are kept to be shown. */
public class ClientPacketListener {
    private final Connection connection;
    private final MinecraftServer server;
    private final UUID id;
    private final List<Packet<?>> shown = new ArrayList<>();

    public ClientPacketListener(Connection connection, MinecraftServer server, UUID id) {
        this.connection = connection;
        this.server = server;
        this.id = id;
    }

    public Connection getConnection() { return connection; }
    public MinecraftServer server() { return server; }

    public Collection<PlayerInfo> getListedOnlinePlayers() {
        return server.getPlayerList().getPlayers().stream().map(player -> new PlayerInfo(player.getGameProfile())).toList();
    }

    public ServerPlayer serverPlayer() {
        ServerPlayer player = server.getPlayerList().getPlayer(id);
        return player != null && player.connection != null && player.connection.getConnection() == connection ? player : null;
    }

    public void handle(Packet<?> packet) {
        if (!(packet instanceof ClientboundCustomPayloadPacket payload) || !Channel.receive(payload)) shown.add(packet);
    }

    /** What the player was shown (chat, titles, dialogs ...) since the last call. */
    public List<Packet<?>> takeShown() {
        List<Packet<?>> taken = List.copyOf(shown);
        shown.clear();
        return taken;
    }
}
