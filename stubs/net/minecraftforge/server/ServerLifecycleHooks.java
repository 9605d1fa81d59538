// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.server;

import java.nio.file.Path;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.config.ModConfig;

/** What the server calls at each stage of its life. */
public final class ServerLifecycleHooks {
    private ServerLifecycleHooks() {}

    /** Loads every SERVER config from <world>/serverconfig/<modid>-server.toml (created with defaults), then posts ServerAboutToStartEvent. */
    public static void handleServerAboutToStart(MinecraftServer server) {
        Path folder = server.getWorldPath(LevelResource.ROOT).resolve("serverconfig").normalize();
        serverConfigs().forEach(config -> config.getSpec().load(folder.resolve(config.getFileName())));
        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    public static void handleServerStarting(MinecraftServer server) {
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
    }

    public static void handleServerStarted(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server)); }

    public static void handleServerStopping(MinecraftServer server) { MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(server)); }

    /** Posts ServerStoppedEvent, then unloads the SERVER configs (their values go back to the defaults). */
    public static void handleServerStopped(MinecraftServer server) {
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        } finally {
            serverConfigs().forEach(config -> config.getSpec().unload());
        }
    }

    private static Stream<ModConfig> serverConfigs() {
        return ModLoader.mods().stream().flatMap(mod -> mod.getConfigs().stream()).filter(config -> config.getType() == ModConfig.Type.SERVER);
    }
}
