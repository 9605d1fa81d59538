// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public final class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) { super(server); }
}
