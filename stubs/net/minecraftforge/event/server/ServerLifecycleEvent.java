// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleEvent {
    private final MinecraftServer server;

    public ServerLifecycleEvent(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
}
