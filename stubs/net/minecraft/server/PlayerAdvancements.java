// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.FileUtil;

import org.slf4j.Logger;

/** A player's completed criteria ({@code advancements/<uuid>.json}) and the criteria still listening, by trigger. */
public class PlayerAdvancements {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final PlayerList playerList;
    private final Path playerSavePath;
    private final ServerAdvancementManager manager;
    private ServerPlayer player;
    private final Map<Identifier, Map<String, String>> progress = new LinkedHashMap<>();
    private final Map<CriterionTrigger<?>, Map<TriggerInstanceKey<?>, Object>> triggerMaps = new HashMap<>();

    public PlayerAdvancements(PlayerList playerList, ServerAdvancementManager manager, Path playerSavePath, ServerPlayer player) {
        this.playerList = playerList;
        this.manager = manager;
        this.playerSavePath = playerSavePath;
        this.player = player;
        load(manager);
    }

    public void setPlayer(ServerPlayer player) { this.player = player; }

    private void load(ServerAdvancementManager manager) {
        if (Files.isRegularFile(playerSavePath)) {
            try {
                JsonObject root = JsonParser.parseString(Files.readString(playerSavePath)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
                    // The DataVersion entry is skipped and nothing is upgraded, while Minecraft
                    // runs older files through its data fixer first.
                    if (!entry.getValue().isJsonObject()) continue;
                    Map<String, String> done = progress.computeIfAbsent(Identifier.parse(entry.getKey()), id -> new LinkedHashMap<>());
                    entry.getValue().getAsJsonObject().getAsJsonObject("criteria").entrySet().forEach(c -> done.put(c.getKey(), c.getValue().getAsString()));
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse player advancements in {}", playerSavePath, e);
            }
        }
        manager.getAllAdvancements().forEach((id, criteria) -> criteria.forEach((name, criterion) -> {
            if (!progress.getOrDefault(id, Map.of()).containsKey(name)) listen(id, name, criterion);
        }));
    }

    private <T> void listen(Identifier advancement, String criterion, Criterion<T> condition) {
        getOrCreateTriggerMapForType(condition.trigger()).put(new TriggerInstanceKey<>(advancement, criterion), condition.triggerInstance());
    }

    @SuppressWarnings("unchecked")
    public <T> Map<TriggerInstanceKey<T>, T> getOrCreateTriggerMapForType(CriterionTrigger<T> trigger) {
        return (Map<TriggerInstanceKey<T>, T>) (Map<?, ?>) triggerMaps.computeIfAbsent(trigger, type -> new LinkedHashMap<>());
    }

    /** Completes a criterion (it stops listening); false when it was already done. */
    public boolean award(Identifier advancement, String criterion) {
        // Only the completion time is recorded, as an ISO-8601 instant, while Minecraft writes
        // times as yyyy-MM-dd HH:mm:ss Z and on completion also grants rewards, announces it in
        // chat and updates the client.
        if (progress.computeIfAbsent(advancement, id -> new LinkedHashMap<>()).putIfAbsent(criterion, Instant.now().toString()) != null) return false;
        Criterion<?> condition = manager.getAllAdvancements().getOrDefault(advancement, Map.of()).get(criterion);
        if (condition != null && triggerMaps.get(condition.trigger()) != null)
            triggerMaps.get(condition.trigger()).remove(new TriggerInstanceKey<>(advancement, criterion));
        return true;
    }

    public boolean isDone(Identifier advancement) {
        Map<String, Criterion<?>> criteria = manager.getAllAdvancements().get(advancement);
        // Every criterion is needed here, while Minecraft checks the advancement's requirements,
        // where any one criterion of a group can be enough.
        return criteria != null && progress.getOrDefault(advancement, Map.of()).keySet().containsAll(criteria.keySet());
    }

    private JsonElement toJson() {
        JsonObject root = new JsonObject();
        progress.forEach((id, done) -> {
            JsonObject criteria = new JsonObject();
            done.forEach(criteria::addProperty);
            JsonObject entry = new JsonObject();
            entry.add("criteria", criteria);
            entry.addProperty("done", isDone(id));
            root.add(id.toString(), entry);
        });
        root.addProperty("DataVersion", NbtUtils.DATA_VERSION);
        return root;
    }

    public void save() {
        JsonElement json = toJson();
        try {
            FileUtil.createDirectoriesSafe(playerSavePath.getParent());
            try (Writer writer = Files.newBufferedWriter(playerSavePath, StandardCharsets.UTF_8)) {
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            LOGGER.error("Couldn't save player advancements to {}", playerSavePath, e);
        }
    }

    /** Which criterion of which advancement a listening condition stands for. */
    public record TriggerInstanceKey<T>(Identifier advancement, String criterion) {
    }
}
