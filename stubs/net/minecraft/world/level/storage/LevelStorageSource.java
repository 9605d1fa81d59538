// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

public class LevelStorageSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }

    public LevelStorageAccess createAccess(String levelId) throws IOException { return new LevelStorageAccess(baseDir.resolve(levelId)); }

    public static class LevelStorageAccess implements AutoCloseable {
        private final Path levelDirectory;
        private final FileChannel lockChannel;
        private final FileLock lock;

        LevelStorageAccess(Path levelDirectory) throws IOException {
            this.levelDirectory = levelDirectory;
            Files.createDirectories(levelDirectory);
            lockChannel = FileChannel.open(getLevelPath(LevelResource.LOCK_FILE), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            lock = lockChannel.tryLock();
            if (lock == null) {
                lockChannel.close();
                throw new IOException(levelDirectory + "/session.lock: already locked (possibly by other Minecraft instance?)");
            }
        }

        public String getLevelId() { return levelDirectory.getFileName().toString(); }
        public Path getLevelPath(LevelResource resource) { return levelDirectory.resolve(resource.getId()); }

        public Path getDimensionPath(ResourceKey<Level> dimension) {
            return switch (dimension.identifier().toString()) {
                case "minecraft:overworld" -> levelDirectory;
                case "minecraft:the_nether" -> levelDirectory.resolve("DIM-1");
                case "minecraft:the_end" -> levelDirectory.resolve("DIM1");
                default -> levelDirectory.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
            };
        }

        /** The {@code Data} compound of level.dat (or of level.dat_old), or null for a new world. */
        public CompoundTag getDataTag() throws IOException {
            for (LevelResource resource : new LevelResource[] {LevelResource.LEVEL_DATA_FILE, LevelResource.OLD_LEVEL_DATA_FILE}) {
                Path file = getLevelPath(resource);
                if (!Files.exists(file)) continue;
                try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
                    // The compound comes back as stored, without the version upgrade vanilla
                    // applies when reading level data.
                    return NbtIo.read(input).getCompoundOrEmpty("Data");
                }
            }
            return null;
        }

        public void saveDataTag(WorldData data, UUID singleplayerUuid) {
            CompoundTag root = new CompoundTag();
            root.put("Data", data.createTag(singleplayerUuid));
            saveLevelData(root);
        }

        private void saveLevelData(CompoundTag root) {
            try {
                Path temporary = Files.createTempFile(levelDirectory, "level", ".dat");
                NbtIo.writeCompressed(root, temporary);
                Path current = getLevelPath(LevelResource.LEVEL_DATA_FILE);
                if (Files.exists(current)) Files.move(current, getLevelPath(LevelResource.OLD_LEVEL_DATA_FILE), StandardCopyOption.REPLACE_EXISTING);
                Files.move(temporary, current, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                LOGGER.error("Failed to save level {}", levelDirectory, e);
            }
        }

        /** Zips the world folder into {@code ../backups/}; returns the size of the zip. */
        public long makeWorldBackup() throws IOException {
            Path backups = levelDirectory.resolveSibling("backups");
            Files.createDirectories(backups);
            // Vanilla writes backups to a backups folder next to the whole saves directory, names
            // the zip by a formatted local date and time and picks a name not yet taken; here the
            // folder sits inside the saves directory, the name uses epoch milliseconds, and an
            // existing zip of that name is overwritten.
            Path zip = backups.resolve(System.currentTimeMillis() + "_" + getLevelId() + ".zip");
            try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(levelDirectory)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    if (file.endsWith(LevelResource.LOCK_FILE.getId())) continue;
                    out.putNextEntry(new ZipEntry(levelDirectory.getParent().relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            return Files.size(zip);
        }

        @Override
        public void close() throws IOException {
            lock.release();
            lockChannel.close();
        }
    }
}
