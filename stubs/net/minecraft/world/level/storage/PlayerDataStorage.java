// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import com.mojang.logging.LogUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/** {@code playerdata/<uuid>.dat}, the previous one kept as {@code <uuid>.dat_old}. */
public class PlayerDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final File playerDir;

    public PlayerDataStorage(LevelStorageSource.LevelStorageAccess access) {
        playerDir = access.getLevelPath(LevelResource.PLAYER_DATA_DIR).toFile();
        playerDir.mkdirs();
    }

    public void save(Player player) {
        try (ProblemReporter.ScopedCollector reporter = new ProblemReporter.ScopedCollector(player.problemPath(), LOGGER)) {
            TagValueOutput output = TagValueOutput.createWithContext(reporter, player.registryAccess());
            player.saveWithoutId(output);
            Path directory = playerDir.toPath();
            Path temporary = Files.createTempFile(directory, player.getStringUUID() + "-", ".dat");
            NbtIo.writeCompressed(output.buildResult(), temporary);
            Path current = directory.resolve(player.getStringUUID() + ".dat");
            if (Files.exists(current)) Files.move(current, directory.resolve(player.getStringUUID() + ".dat_old"), StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, current, StandardCopyOption.REPLACE_EXISTING);
            PlayerEvent.SaveToFile.BUS.post(new PlayerEvent.SaveToFile(player, playerDir, player.getStringUUID()));
        } catch (Exception e) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().name(), e);
        }
    }

    public Optional<CompoundTag> load(NameAndId player) {
        // Vanilla upgrades the loaded tag from its stored data version before returning it; here
        // it comes back as read.
        return load(player, ".dat").or(() -> load(player, ".dat_old"));
    }

    private Optional<CompoundTag> load(NameAndId player, String suffix) {
        File file = new File(playerDir, player.id() + suffix);
        if (!file.isFile()) return Optional.empty();
        try {
            return Optional.of(NbtIo.readCompressed(file.toPath(), NbtAccounter.unlimitedHeap()));
        } catch (Exception e) {
            LOGGER.warn("Failed to load player data for {}", player.name(), e);
            return Optional.empty();
        }
    }
}
