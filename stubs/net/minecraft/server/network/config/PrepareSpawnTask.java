// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.network.config;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;

import org.slf4j.Logger;

/** Loads a joining player's file, puts it in its level and holds its spawn chunks until they are loaded. */
public class PrepareSpawnTask {
    public static final int PREPARE_CHUNK_RADIUS = 3;
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final NameAndId nameAndId;
    private ServerPlayer player;

    public PrepareSpawnTask(MinecraftServer server, NameAndId nameAndId) {
        this.server = server;
        this.nameAndId = nameAndId;
    }

    public void start(Consumer<Packet<?>> connection) {
        Optional<CompoundTag> data = server.getPlayerList().getPlayerIo().load(nameAndId);
        ServerLevel level = data.flatMap(tag -> tag.getString("Dimension")).map(Identifier::tryParse)
                .map(id -> server.getLevel(ResourceKey.create(Registries.DIMENSION, id))).orElse(server.overworld());
        player = new ServerPlayer(server, level, new GameProfile(nameAndId.id(), nameAndId.name()), ClientInformation.createDefault());
        // A new player goes to the centre of the shared spawn block, with none of Minecraft's
        // search for a safe spot within the spawn radius. A saved file's position replaces it
        // below.
        BlockPos spawn = level.getSharedSpawnPos();
        player.setPos(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5);
        if (data.isPresent()) {
            try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
                player.load(TagValueInput.create(reporter, server.registryAccess(), data.get()));
            }
        }
        level.getChunkSource().addTicketWithRadius(TicketType.PLAYER_SPAWN, player.chunkPosition(), PREPARE_CHUNK_RADIUS);
    }

    /** True once the chunk the player stands in is loaded. */
    public boolean tick() {
        return player != null && player.level().getChunkSource().getChunkNow(player.chunkPosition().x(), player.chunkPosition().z()) != null;
    }

    public ServerPlayer spawnPlayer() { return player; }

    public void close() { player = null; }
}
