// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.world.level.storage;

/**
 * Vanilla defines further folders, such as the datapacks one, which are not given here.
 */
public class LevelResource {
    public static final LevelResource PLAYER_ADVANCEMENTS_DIR = new LevelResource("advancements");
    public static final LevelResource PLAYER_STATS_DIR = new LevelResource("stats");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
    public static final LevelResource OLD_LEVEL_DATA_FILE = new LevelResource("level.dat_old");
    public static final LevelResource LOCK_FILE = new LevelResource("session.lock");
    public static final LevelResource ROOT = new LevelResource(".");
    private final String id;

    public LevelResource(String id) { this.id = id; }

    public String getId() { return id; }
    @Override public String toString() { return "/" + id; }
}
