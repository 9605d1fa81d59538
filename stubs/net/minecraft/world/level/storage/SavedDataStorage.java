// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.GZIPInputStream;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

public class SavedDataStorage implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Map<SavedDataType<?>, Optional<SavedData>> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private CompletableFuture<?> pendingWriteFuture = CompletableFuture.completedFuture(null);

    public SavedDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path getDataFile(String id) { return dataFolder.resolve(id + ".dat"); }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, t -> Optional.ofNullable(readSavedData(type))).orElse(null);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, Optional.of(data)); }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = getDataFile(type.id());
        if (!Files.exists(file)) return null;
        try (DataInputStream input = new DataInputStream(new GZIPInputStream(Files.newInputStream(file)))) {
            CompoundTag root = NbtIo.read(input);
            // The tag is parsed as stored: vanilla first upgrades saved data from its recorded
            // data version, which this skips.
            return Optional.ofNullable(root.get("data")).flatMap(data -> type.codec().parse(registries.createSerializationContext(NbtOps.INSTANCE), data)
                    .resultOrPartial(error -> LOGGER.error("Failed to parse saved data '{}': {}", type.id(), error))).orElse(null);
        } catch (IOException e) {
            LOGGER.error("Error loading saved data: {}", type.id(), e);
            return null;
        }
    }

    /** Encodes the dirty data now and writes it on a background thread after the previous writes. */
    public CompletableFuture<?> scheduleSave() {
        Map<Path, CompoundTag> dirty = new HashMap<>();
        cache.forEach((type, data) -> data.filter(SavedData::isDirty).ifPresent(value -> {
            dirty.put(getDataFile(type.id()), encode(type, value));
            value.setDirty(false);
        }));
        if (dirty.isEmpty()) return pendingWriteFuture;
        // Files are written one after another on CompletableFuture's default async executor, where
        // vanilla spreads the writes over its own I/O pool.
        pendingWriteFuture = pendingWriteFuture.thenRunAsync(() -> dirty.forEach(SavedDataStorage::tryWrite));
        return pendingWriteFuture;
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> CompoundTag encode(SavedDataType<T> type, SavedData data) {
        CompoundTag root = new CompoundTag();
        root.put("data", type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), (T) data).getOrThrow());
        return NbtUtils.addCurrentDataVersion(root);
    }

    private static void tryWrite(Path file, CompoundTag tag) {
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            LOGGER.error("Could not save data to {}", file.getFileName(), e);
        }
    }

    public void saveAndJoin() { scheduleSave().join(); }

    @Override public void close() { saveAndJoin(); }
}
