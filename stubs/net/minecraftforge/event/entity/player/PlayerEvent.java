// Stand-in for Forge (the host can't be had here): only what TelreRen calls.
package net.minecraftforge.event.entity.player;

import java.io.File;

import net.minecraft.world.entity.player.Player;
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
        public PlayerRespawnEvent(Player player) { super(player); }
    }

    public static final class PlayerChangedDimensionEvent extends PlayerEvent {
        public PlayerChangedDimensionEvent(Player player) { super(player); }
    }

    /** A respawned (or returned from the End) player is a new object; the original is the one it replaces. */
    public static final class Clone extends PlayerEvent {
        private final Player original;

        public Clone(Player player, Player original) { super(player); this.original = original; }

        public Player getOriginal() { return original; }
    }

    public static final class SaveToFile extends PlayerEvent {
        public static final EventBus<SaveToFile> BUS = EventBus.create(SaveToFile.class);
        private final String uuid;

        public SaveToFile(Player player, File playerDirectory, String uuid) { super(player); this.uuid = uuid; }

        public String getPlayerUUID() { return uuid; }
    }
}
