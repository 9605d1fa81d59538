/*
 * Stores each region as gzip-compressed 256 by 256 ints under a path built from the world id, the
 * dimension and the region coordinates. identify must come first: while no id is set, load returns
 * null and save writes nothing. A change of id also clears ExploredTerrainCache, while disconnect
 * only unsets the id.
 */
package dev.telreren.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;

// The explored terrain kept on disk under the game folder, one file per region, per world as the server
// names it (its map identity) and per dimension, so it is there again after a reconnect.
final class TerrainDiskCache {
    private static UUID world;

    private TerrainDiskCache() {}

    static void identify(UUID id) {
        // id must not be null, since equals is called on it; a repeated id keeps the in-memory
        // cache as it is.
        if (id.equals(world)) return;
        ExploredTerrainCache.clear();
        world = id;
    }

    static void disconnect() {
        world = null;
    }

    private static Path file(String dimension, int x, int z) {
        // Characters other than lowercase letters, digits, '_', '.' and '-' become '_', so
        // "minecraft:the_end" gives the folder minecraft_the_end; region (3, -2) is stored as
        // 3_-2.bin.gz.
        return Minecraft.getInstance().gameDirectory.toPath().resolve("better_claim").resolve("terrain")
                .resolve(world.toString()).resolve(dimension.replaceAll("[^a-z0-9_.-]", "_"))
                .resolve(x + "_" + z + ".bin.gz");
    }

    static int[] load(String dimension, int x, int z) {
        if (world == null) return null;
        Path file = file(dimension, x, z);
        if (!Files.isRegularFile(file)) return null;
        try (var in = new GZIPInputStream(Files.newInputStream(file))) {
            int[] pixels = new int[256 * 256];
            // A file with fewer than 262144 bytes (65536 pixels at 4 big-endian bytes each) makes
            // get throw BufferUnderflowException, which is caught below and answered with null
            // like a missing file.
            ByteBuffer.wrap(in.readNBytes(pixels.length * 4)).asIntBuffer().get(pixels);
            return pixels;
        } catch (IOException | RuntimeException e) {
            LogUtils.getLogger().warn("Unreadable terrain cache {}", file, e);
            return null;
        }
    }

    static void save(String dimension, int x, int z, int[] pixels) {
        if (world == null) return;
        Path file = file(dimension, x, z);
        // Writing to a .tmp sibling and then moving it over the region file keeps load from
        // reading a half-written region.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4);
            bytes.asIntBuffer().put(pixels);
            try (var out = new GZIPOutputStream(Files.newOutputStream(temp))) {
                out.write(bytes.array());
            }
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LogUtils.getLogger().warn("Could not write terrain cache {}", file, e);
        }
    }
}
