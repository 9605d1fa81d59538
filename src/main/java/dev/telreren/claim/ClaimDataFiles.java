/*
 * Checks and migrates the claim save file before a world loads, and writes checkpoints of claim
 * data outside the regular save. prepare validates the current file or, when only the older flat
 * file exists, copies it through a temporary file into the new location and leaves the old file in
 * place. validate decodes a file fully with the claim codec and turns any failure into an
 * IllegalStateException that stops loading. checkpoint encodes the live data on the server thread
 * and replaces the saved file, keeping the previous copy as claims.dat_old.
 */
package dev.telreren.claim;

import com.mojang.logging.LogUtils;

import dev.telreren.mixin.SavedDataStorageAccessor;
import dev.telreren.performance.PlayerFileWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.SavedDataStorage;

public final class ClaimDataFiles {
    private static final Path CURRENT = Path.of("better_claim", "claims.dat");
    private ClaimDataFiles() {}

    public static void prepare(Path dataDirectory) {
        Path current = dataDirectory.resolve(CURRENT);
        // With NOFOLLOW_LINKS, a symbolic link counts as present on its own, without its target
        // being checked.
        if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
            validate(current);
            return;
        }
        Path legacy = dataDirectory.resolve("better_claim_claims.dat");
        if (!Files.exists(legacy, LinkOption.NOFOLLOW_LINKS)) return;
        validate(legacy);

        Path temporary = null;
        try {
            Files.createDirectories(current.getParent());
            // The copy is made and validated inside the target directory, so the legacy file
            // itself is never modified.
            temporary = Files.createTempFile(current.getParent(), "claims-upgrade-", ".tmp");
            Files.copy(legacy, temporary, StandardCopyOption.REPLACE_EXISTING);
            validate(temporary);
            try {
                Files.move(temporary, current);
            } catch (FileAlreadyExistsException ignored) {
                validate(current);
            }
            LogUtils.getLogger().info("Better Claim: migrated {} to {}; original retained", legacy, current);
        } catch (IOException error) {
            throw new IllegalStateException("Cannot migrate Better Claim data from " + legacy + " to " + current,
                    error);
        } finally {
            // After a successful move the temporary path no longer exists, so this matters only
            // when a step failed; a validate failure still passes through here before its
            // exception propagates.
            if (temporary != null) try { Files.deleteIfExists(temporary); }
            catch (IOException error) {
                LogUtils.getLogger().warn("Cannot remove claim migration temporary file {}", temporary, error);
            }
        }
    }

    private static void validate(Path file) {
        try (PushbackInputStream input = new PushbackInputStream(Files.newInputStream(file), 2)) {
            // Reads the first two bytes to check for the gzip signature, then pushes them back so
            // the NBT reader sees the whole stream; a file shorter than two bytes is read as
            // uncompressed.
            byte[] header = input.readNBytes(2);
            input.unread(header);
            boolean gzip = header.length == 2 && (header[0] & 0xff) == 0x1f && (header[1] & 0xff) == 0x8b;
            try (DataInputStream reader = new DataInputStream(
                    gzip ? new GZIPInputStream(input) : input)) {
                CompoundTag root = NbtIo.read(reader);
                if (root == null || !(root.get("data") instanceof CompoundTag data)) {
                    throw new IOException("Missing compound 'data' in claim save");
                }
                ClaimSavedData.CODEC.parse(NbtOps.INSTANCE, data).getOrThrow();
            }
        } catch (Exception error) {
            throw new IllegalStateException("Cannot safely load Better Claim data: " + file
                    + ". The original file was retained. Repair it or restore a backup before starting this world.",
                    error);
        }
    }

    static void checkpoint(MinecraftServer server, ClaimSavedData data) {
        if (!server.isSameThread()) throw new IllegalStateException("Claim checkpoints require the server thread");
        // Waits for any in-flight write by the world's saved data storage so that it does not
        // overlap with this write.
        SavedDataStorage storage = server.overworld().getDataStorage();
        ((SavedDataStorageAccessor) storage).telreRen$pendingWriteFuture().join();

        CompoundTag root = new CompoundTag();
        root.put("data", ClaimSavedData.CODEC.encodeStart(server.registryAccess().createSerializationContext(NbtOps.INSTANCE),
                data).getOrThrow());
        NbtUtils.addCurrentDataVersion(root);
        Path current = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve(CURRENT);
        try {
            PlayerFileWriter.replace(current, current.resolveSibling("claims.dat_old"),
                    temporary -> NbtIo.writeCompressed(root, temporary));
        } catch (IOException error) {
            // Marks the data dirty so the next regular save writes it, and only then reports the
            // failure.
            data.setDirty();
            throw new IllegalStateException("Could not checkpoint completed claim payments; receipts were retained",
                    error);
        }
    }
}
