// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
    private FileUtil() {}

    public static void createDirectoriesSafe(Path path) throws IOException { Files.createDirectories(path); }
}
