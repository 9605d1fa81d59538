// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.network;

import net.minecraft.server.level.ServerPlayer;

public final class CustomPayloadEvent {
    private CustomPayloadEvent() {}

    public static final class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) { this.sender = sender; }

        /** The sending player on the server; null on the client. */
        public ServerPlayer getSender() { return sender; }
    }
}
