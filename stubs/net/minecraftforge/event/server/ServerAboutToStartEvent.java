// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public final class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) { super(server); }
}
