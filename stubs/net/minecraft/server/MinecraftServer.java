// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server;

import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.CachedUserNameToIdResolver;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraft.world.level.storage.WorldData;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/** A dedicated server on one world folder: {@link #initServer}, then {@link #tickServer} 20 times a second, then {@link #stopServer}. */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int AUTOSAVE_INTERVAL = 6000;
    protected final LevelStorageSource.LevelStorageAccess storageSource;
    private final WorldData worldData;
    private final Services services;
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Thread serverThread;
    private int tickCount;
    private int ticksUntilAutosave = AUTOSAVE_INTERVAL;
    private boolean running;

    public MinecraftServer(Path worldFolder) throws IOException {
        serverThread = Thread.currentThread();
        Path world = worldFolder.toAbsolutePath();
        storageSource = new LevelStorageSource(world.getParent()).createAccess(world.getFileName().toString());
        CompoundTag data = storageSource.getDataTag();
        worldData = new WorldData(data == null ? new CompoundTag() : data, storageSource.getLevelId());
        services = new Services(new CachedUserNameToIdResolver(getWorldPath(LevelResource.ROOT).resolve("usercache.json")));
        playerList = new PlayerList(this, new PlayerDataStorage(storageSource));
    }

    /** Loads the SERVER configs, creates the levels, registers the commands; the calling thread becomes the server thread. */
    public void initServer() {
        serverThread = Thread.currentThread();
        ServerLifecycleHooks.handleServerAboutToStart(this);
        // There are always these three levels, while Minecraft makes one per dimension the world
        // defines, datapack dimensions included.
        for (ResourceKey<Level> dimension : List.of(Level.OVERWORLD, Level.NETHER, Level.END))
            levels.put(dimension, new ServerLevel(this, dimension, storageSource.getDimensionPath(dimension)));
        ServerLifecycleHooks.handleServerStarting(this);
        running = true;
        LOGGER.info("Done! World '{}' at {}", worldData.getLevelName(), getWorldPath(LevelResource.ROOT).normalize());
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public void tickServer(BooleanSupplier haveTime) {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Pre(haveTime, this));
        tickCount++;
        tickChildren(haveTime);
        if (--ticksUntilAutosave <= 0) {
            ticksUntilAutosave = AUTOSAVE_INTERVAL;
            autoSave();
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent.Post(haveTime, this));
    }

    protected void tickChildren(BooleanSupplier haveTime) {
        worldData.setGameTime(worldData.getGameTime() + 1);
        for (ServerLevel level : getAllLevels()) level.tick(haveTime);
        playerList.tick();
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) player.doTick();
    }

    private void autoSave() {
        LOGGER.debug("Autosave started");
        saveEverything(true, false, false);
        LOGGER.debug("Autosave finished");
    }

    public boolean saveEverything(boolean suppressLogs, boolean flush, boolean force) {
        playerList.saveAll();
        return saveAllChunks(suppressLogs, flush, force);
    }

    public boolean saveAllChunks(boolean suppressLogs, boolean flush, boolean force) {
        boolean saved = false;
        for (ServerLevel level : getAllLevels()) {
            if (!suppressLogs) LOGGER.info("Saving chunks for level '{}'/{}", level, level.dimension().identifier());
            // The force flag goes unused here, while Minecraft skips a level that has saving
            // turned off unless the save is forced.
            level.save(null, flush, false);
            saved = true;
        }
        storageSource.saveDataTag(worldData, null);
        if (flush) LOGGER.info("ThreadedAnvilChunkStorage: All dimensions are saved");
        return saved;
    }

    public void stopServer() {
        ServerLifecycleHooks.handleServerStopping(this);
        LOGGER.info("Stopping server");
        running = false;
        LOGGER.info("Saving players");
        playerList.saveAll();
        playerList.removeAll();
        LOGGER.info("Saving worlds");
        for (ServerLevel level : getAllLevels()) level.getChunkSource().deactivateTicketsOnClosing();
        saveAllChunks(false, true, false);
        for (ServerLevel level : getAllLevels()) level.close();
        services.nameToIdCache().save();
        try {
            storageSource.close();
        } catch (IOException e) {
            LOGGER.error("Failed to unlock level {}", storageSource.getLevelId(), e);
        }
        ServerLifecycleHooks.handleServerStopped(this);
    }

    /** Runs the task now on the server thread, or queues it for the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }
    public boolean isRunning() { return running; }
    public boolean isSingleplayer() { return false; }
    public int getTickCount() { return tickCount; }
    /**
     * Registries are empty here, unlike Minecraft, whose registry access holds the game's loaded
     * registries.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.EMPTY; }
    public Services services() { return services; }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public ServerAdvancementManager getAdvancements() { return advancements; }
    public WorldData getWorldData() { return worldData; }
    public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
    public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
}
