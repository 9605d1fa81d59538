// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.stats;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.FileUtil;

import org.slf4j.Logger;

/** A player's statistics by name, kept in {@code stats/<uuid>.json}. */
public class ServerStatsCounter {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private final Path file;
    private final Map<String, Integer> stats = new TreeMap<>();

    public ServerStatsCounter(MinecraftServer server, Path file) {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                root.getAsJsonObject("stats").entrySet().forEach(entry -> stats.put(entry.getKey(), entry.getValue().getAsInt()));
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read statistics file {}", file, e);
            }
        }
    }

    public void increment(String stat, int amount) { stats.merge(stat, amount, Integer::sum); }

    protected JsonElement toJson() {
        JsonObject values = new JsonObject();
        // Values are written flat by name under stats here and read back the same way, whereas
        // Minecraft groups them by stat type, as minecraft:custom holding minecraft:play_time.
        stats.forEach(values::addProperty);
        JsonObject root = new JsonObject();
        root.add("stats", values);
        root.addProperty("DataVersion", NbtUtils.DATA_VERSION);
        return root;
    }

    public void save() {
        try {
            FileUtil.createDirectoriesSafe(file.getParent());
            Files.writeString(file, GSON.toJson(toJson()));
        } catch (IOException e) {
            LOGGER.error("Couldn't save stats to {}", file, e);
        }
    }
}
