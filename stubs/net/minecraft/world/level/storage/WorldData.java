// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;

/** What level.dat holds under {@code Data}. */
public class WorldData {
    private final String levelName;
    private long gameTime;

    public WorldData(CompoundTag data, String fallbackName) {
        levelName = data.getStringOr("LevelName", fallbackName);
        gameTime = data.getLongOr("Time", 0L);
    }

    public String getLevelName() { return levelName; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }

    /**
     * Vanilla writes far more under Data, such as game rules and spawn; here only these fields.
     */
    public CompoundTag createTag(UUID singleplayerUuid) {
        CompoundTag tag = NbtUtils.addCurrentDataVersion(new CompoundTag());
        tag.putString("LevelName", levelName);
        tag.putLong("Time", gameTime);
        tag.putLong("LastPlayed", System.currentTimeMillis());
        if (singleplayerUuid != null) tag.putString("singleplayer_uuid", singleplayerUuid.toString());
        return tag;
    }
}
