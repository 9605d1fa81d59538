// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.network;

import com.mojang.logging.LogUtils;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

/** The server end of a client's connection, in the configuration and the game phase. */
public abstract class ServerCommonPacketListenerImpl {
    private static final Logger LOGGER = LogUtils.getLogger();
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    public void send(Packet<?> packet) { connection.send(packet); }
    public Connection getConnection() { return connection; }

    /** A dialog button's custom action: vanilla only logs it. */
    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {
        LOGGER.debug("Received custom click action {} with payload {}", packet.id(), packet.payload().orElse(null));
    }
}
