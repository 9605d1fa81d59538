// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.config.PrepareSpawnTask;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.PlayerDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

public class PlayerList {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final PlayerDataStorage playerIo;
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    /**
     * Ops are kept only in memory by id here, never read from or written to ops.json, unlike
     * Minecraft's op list, which also stores each op's permission level.
     */
    private final Set<UUID> ops = new HashSet<>();
    private final Map<PrepareSpawnTask, Connection> joining = new LinkedHashMap<>();

    public PlayerList(MinecraftServer server, PlayerDataStorage playerIo) {
        this.server = server;
        this.playerIo = playerIo;
    }

    public PlayerDataStorage getPlayerIo() { return playerIo; }
    public List<ServerPlayer> getPlayers() { return players; }
    public ServerPlayer getPlayer(UUID id) { return playersByUUID.get(id); }
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getGameProfile().name().equalsIgnoreCase(name)) return player;
        return null;
    }

    public boolean isOp(NameAndId player) { return ops.contains(player.id()); }
    public void op(NameAndId player) { ops.add(player.id()); }

    /** A client logs in: its spawn is prepared (the task may be held back by the server), then it joins on a later tick. */
    public PrepareSpawnTask join(Connection connection, GameProfile profile) {
        NameAndId nameAndId = new NameAndId(profile);
        server.services().nameToIdCache().add(nameAndId);
        PrepareSpawnTask task = new PrepareSpawnTask(server, nameAndId);
        joining.put(task, connection);
        task.start(connection::send);
        return task;
    }

    /** Places the players whose spawn is ready. */
    public void tick() {
        for (PrepareSpawnTask task : List.copyOf(joining.keySet())) {
            boolean ready;
            try {
                ready = task.tick();
            } catch (RuntimeException e) {
                LOGGER.error("Failed to prepare spawn", e);
                joining.remove(task);
                task.close();
                continue;
            }
            if (!ready) continue;
            Connection connection = joining.remove(task);
            ServerPlayer player = task.spawnPlayer();
            task.close();
            placeNewPlayer(connection, player);
        }
    }

    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
        getPlayerStats(player);
        getPlayerAdvancements(player);
        LOGGER.info("{} joined the game", player.getGameProfile().name());
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) {
            playersByUUID.remove(player.getUUID());
            stats.remove(player.getUUID());
            advancements.remove(player.getUUID());
        }
        LOGGER.info("{} left the game", player.getGameProfile().name());
    }

    /** A new player object replaces the old one (after death, or back from the End with everything kept). */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        players.remove(player);
        ServerLevel level = player.level();
        level.removePlayerImmediately(player, Entity.RemovalReason.DISCARDED);
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        fresh.connection = player.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        // Without keepAllPlayerData the player always goes to the level's shared spawn here,
        // whereas Minecraft first tries the player's bed or respawn anchor, which may lie in
        // another dimension.
        if (keepAllPlayerData) fresh.setPos(player.position());
        else fresh.setPos(level.getSharedSpawnPos().getX() + 0.5, level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ() + 0.5);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player));
        level.addRespawnedPlayer(fresh);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh));
        return fresh;
    }

    public ServerStatsCounter getPlayerStats(ServerPlayer player) {
        return stats.computeIfAbsent(player.getUUID(), id -> new ServerStatsCounter(server,
                server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(id + ".json")));
    }

    public PlayerAdvancements getPlayerAdvancements(ServerPlayer player) {
        PlayerAdvancements playerAdvancements = advancements.computeIfAbsent(player.getUUID(), id -> new PlayerAdvancements(this,
                server.getAdvancements(), server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(id + ".json"), player));
        playerAdvancements.setPlayer(player);
        return playerAdvancements;
    }

    protected void save(ServerPlayer player) {
        playerIo.save(player);
        ServerStatsCounter counter = stats.get(player.getUUID());
        if (counter != null) counter.save();
        PlayerAdvancements playerAdvancements = advancements.get(player.getUUID());
        if (playerAdvancements != null) playerAdvancements.save();
    }

    public void saveAll() {
        for (ServerPlayer player : players) save(player);
    }

    public void removeAll() {
        joining.keySet().forEach(PrepareSpawnTask::close);
        joining.clear();
        for (ServerPlayer player : List.copyOf(players)) remove(player);
    }
}
