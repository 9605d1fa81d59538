// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import java.io.File;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class PlayerEvent {
    private final Player player;

    public PlayerEvent(Player player) { this.player = player; }

    public Player getEntity() { return player; }

    public static final class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) { super(player); }
    }

    public static final class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) { super(player); }
    }

    public static final class PlayerRespawnEvent extends PlayerEvent {
        private final boolean endConquered;

        public PlayerRespawnEvent(Player player, boolean endConquered) { super(player); this.endConquered = endConquered; }

        public boolean isEndConquered() { return endConquered; }
    }

    public static final class PlayerChangedDimensionEvent extends PlayerEvent {
        private final ResourceKey<Level> from, to;

        public PlayerChangedDimensionEvent(Player player, ResourceKey<Level> from, ResourceKey<Level> to) { super(player); this.from = from; this.to = to; }

        public ResourceKey<Level> getFrom() { return from; }
        public ResourceKey<Level> getTo() { return to; }
    }

    /** A respawned (or returned from the End) player is a new object; the original is the one it replaces. */
    public static final class Clone extends PlayerEvent {
        private final Player original;
        private final boolean wasDeath;

        public Clone(Player player, Player original, boolean wasDeath) { super(player); this.original = original; this.wasDeath = wasDeath; }

        public Player getOriginal() { return original; }
        public boolean isWasDeath() { return wasDeath; }
    }

    public static final class SaveToFile extends PlayerEvent {
        public static final EventBus<SaveToFile> BUS = EventBus.create(SaveToFile.class);
        private final File playerDirectory;
        private final String uuid;

        public SaveToFile(Player player, File playerDirectory, String uuid) { super(player); this.playerDirectory = playerDirectory; this.uuid = uuid; }

        public File getPlayerDirectory() { return playerDirectory; }
        public String getPlayerUUID() { return uuid; }
    }
}
