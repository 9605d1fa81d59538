package dev.telreren.network;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Bounds the mod packets a player may have handled per second (20 ticks), actions and map requests apart. */
public final class ClaimRequestLimiter {
    static final int WINDOW = 20;
    // Per player: the tick the window began, then the count of each kind in it
    private static final Map<ServerPlayer, int[]> WINDOWS = new WeakHashMap<>();

    public enum Kind {
        ACTION(20), MAP(5);

        final int limit;

        Kind(int limit) { this.limit = limit; }
    }

    private ClaimRequestLimiter() {}

    public static boolean allow(ServerPlayer player, Kind kind) {
        int now = player.level().getServer().getTickCount();
        int[] window = WINDOWS.computeIfAbsent(player, ignored -> new int[] {now, 0, 0});
        if (now - window[0] >= WINDOW) {
            window[0] = now;
            window[1] = window[2] = 0;
        }
        if (window[1 + kind.ordinal()] >= kind.limit) return false;
        window[1 + kind.ordinal()]++;
        return true;
    }

    public static void clear(ServerPlayer player) {
        WINDOWS.remove(player);
    }

    public static void clear(MinecraftServer server) {
        WINDOWS.keySet().removeIf(player -> player.level().getServer() == server);
    }

    /** The respawned player keeps the counts of the one it replaces. */
    public static void transferPlayer(ServerPlayer original, ServerPlayer replacement) {
        int[] window = WINDOWS.remove(original);
        if (window != null) WINDOWS.put(replacement, window);
    }
}
