package dev.telreren.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;

// Top-down colours of the chunks seen around the player, one pixel per block, grouped in regions of
// 16 x 16 chunks that the map draws as 256 x 256 textures; kept on disk by TerrainDiskCache.
final class ExploredTerrainCache {
    private static final int RADIUS = 8;
    private static final int CAPTURES_PER_TICK = 6;
    private static final Map<String, Region> REGIONS = new HashMap<>();
    private static final Set<Long> CAPTURED = new HashSet<>();
    private static ClientLevel level;
    private static int ticks;
    private static int textures;

    private static final class Region {
        final String dimension;
        final int x, z;
        int[] pixels;
        boolean dirty, stale = true;
        DynamicTexture texture;
        Identifier id;

        Region(String dimension, int x, int z) {
            this.dimension = dimension;
            this.x = x;
            this.z = z;
            pixels = TerrainDiskCache.load(dimension, x, z);
        }
    }

    private ExploredTerrainCache() {}

    private static Region region(ClientLevel level, int x, int z) {
        String dimension = level.dimension().identifier().toString();
        return REGIONS.computeIfAbsent(dimension + " " + x + " " + z, key -> new Region(dimension, x, z));
    }

    // The texture of region (x, z), or null when nothing of it has been seen.
    static Identifier texture(ClientLevel level, int x, int z) {
        Region region = region(level, x, z);
        if (region.pixels == null) return null;
        if (region.stale) {
            region.stale = false;
            if (region.texture == null) {
                region.texture = new DynamicTexture(() -> "better_claim terrain", new NativeImage(256, 256, true));
                region.id = Identifier.fromNamespaceAndPath("better_claim", "terrain/" + textures++);
                Minecraft.getInstance().getTextureManager().register(region.id, region.texture);
            }
            NativeImage image = region.texture.getPixels();
            for (int i = 0; i < region.pixels.length; i++) image.setPixel(i & 255, i >> 8, region.pixels[i]);
            region.texture.upload();
        }
        return region.id;
    }

    // Captures a few of the loaded chunks around (chunkX, chunkZ) not captured yet in this session,
    // nearest first; every 30 seconds they are taken again, and changes are written to disk every 10.
    static void captureNearby(ClientLevel current, int chunkX, int chunkZ) {
        if (current != level) {
            clear();
            level = current;
        }
        if (++ticks % 600 == 0) CAPTURED.clear();
        if (ticks % 200 == 0) save();
        int budget = CAPTURES_PER_TICK;
        for (int ring = 0; ring <= RADIUS && budget > 0; ring++) {
            for (int dx = -ring; dx <= ring && budget > 0; dx++) {
                // the ring's edge only: a whole column at either side, else its two ends
                for (int dz = -ring; dz <= ring && budget > 0; dz += Math.abs(dx) == ring ? 1 : 2 * ring) {
                    int x = chunkX + dx, z = chunkZ + dz;
                    if (!current.hasChunk(x, z) || !CAPTURED.add(ChunkPos.pack(x, z))) continue;
                    capture(current, x, z);
                    budget--;
                }
            }
        }
    }

    private static void capture(ClientLevel level, int chunkX, int chunkZ) {
        Region region = region(level, chunkX >> 4, chunkZ >> 4);
        if (region.pixels == null) region.pixels = new int[256 * 256];
        for (int dx = 0; dx < 16; dx++) {
            int north = Integer.MIN_VALUE;
            for (int dz = 0; dz < 16; dz++) {
                int x = chunkX * 16 + dx, z = chunkZ * 16 + dz;
                int top = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                int color = 0;
                if (top >= level.getMinY()) {
                    var pos = new BlockPos(x, top, z);
                    int rgb = level.getBlockState(pos).getMapColor(level, pos).col;
                    // vanilla map shading: brighter where the ground rises to the south, darker where it falls
                    int shade = north == Integer.MIN_VALUE || top == north ? 220 : top > north ? 255 : 180;
                    if (rgb != 0) color = 0xFF000000 | (rgb >> 16 & 255) * shade / 255 << 16
                            | (rgb >> 8 & 255) * shade / 255 << 8 | (rgb & 255) * shade / 255;
                }
                north = top;
                region.pixels[(Math.floorMod(chunkZ, 16) * 16 + dz) * 256 + Math.floorMod(chunkX, 16) * 16 + dx] = color;
            }
        }
        region.dirty = region.stale = true;
    }

    private static void save() {
        for (Region region : REGIONS.values()) {
            if (region.dirty) TerrainDiskCache.save(region.dimension, region.x, region.z, region.pixels);
            region.dirty = false;
        }
    }

    // Writes what changed, then forgets the regions and their textures.
    static void clear() {
        if (REGIONS.isEmpty() && level == null) return;
        save();
        for (Region region : REGIONS.values())
            if (region.id != null) Minecraft.getInstance().getTextureManager().release(region.id);
        REGIONS.clear();
        CAPTURED.clear();
        level = null;
    }
}
