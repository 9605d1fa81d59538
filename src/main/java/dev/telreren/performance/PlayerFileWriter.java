package dev.telreren.performance;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/** Replaces a file through a temporary file beside it, keeping the previous contents as the backup. */
public final class PlayerFileWriter {
    private PlayerFileWriter() {}

    @FunctionalInterface
    public interface Writer {
        void write(Path temporary) throws IOException;
    }

    /** Player data: {@code <id>.dat} with the backup {@code <id>.dat_old}. */
    public static void replace(Path directory, String id, Writer write) throws IOException {
        replace(directory.resolve(id + ".dat"), directory.resolve(id + ".dat_old"), write);
    }

    // The original stays untouched until the new contents are complete and synced.
    public static void replace(Path file, Path backup, Writer write) throws IOException {
        // toAbsolutePath makes getParent work for a bare file name.
        Path directory = file.toAbsolutePath().getParent();
        Files.createDirectories(directory);
        // Creating the temporary file in the target's directory keeps it on the same file system,
        // so the move can be atomic.
        Path temporary = Files.createTempFile(directory, file.getFileName() + "-", ".tmp");
        try {
            write.write(temporary);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // Syncs before the move so the renamed file never holds data that is not yet on
                // disk.
                channel.force(true);
            }
            // The backup is taken only from an existing file. The first write leaves no backup.
            if (Files.exists(file)) Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING);
            try {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // A non-atomic replace is the fallback where the file system cannot move
                // atomically.
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone, so this deletes only after a
            // failure.
            Files.deleteIfExists(temporary);
        }
    }
}
