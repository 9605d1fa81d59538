// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.players;

import com.google.gson.Gson;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/** Names and ids of the players seen, kept in usercache.json. */
public class CachedUserNameToIdResolver implements UserNameToIdResolver {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new Gson();
    private final Map<UUID, NameAndId> byId = new ConcurrentHashMap<>();
    private final Path file;

    public CachedUserNameToIdResolver(Path file) {
        this.file = file;
        try {
            if (Files.isRegularFile(file)) for (NameAndId entry : GSON.fromJson(Files.readString(file), NameAndId[].class)) add(entry);
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Failed to load profile cache {}", file, e);
        }
    }

    /**
     * Entries here never expire and are never capped, whereas Minecraft's cache gives each one an
     * expiry and saves at most the 1000 most recently used.
     */
    @Override public void add(NameAndId nameAndId) { byId.put(nameAndId.id(), nameAndId); }
    @Override public Optional<NameAndId> get(UUID id) { return Optional.ofNullable(byId.get(id)); }
    @Override public Optional<NameAndId> get(String name) {
        return byId.values().stream().filter(entry -> entry.name().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))).findFirst();
    }

    @Override
    public void save() {
        try {
            Files.writeString(file, GSON.toJson(byId.values().toArray(NameAndId[]::new)));
        } catch (IOException e) {
            LOGGER.warn("Failed to save profile cache {}", file, e);
        }
    }
}
