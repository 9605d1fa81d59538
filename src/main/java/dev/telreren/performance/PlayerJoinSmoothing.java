/*
 * Join smoothing is on only when the configuration enables it and the server is not singleplayer.
 */
package dev.telreren.performance;

import dev.telreren.TelreRenConfig;

import net.minecraft.server.MinecraftServer;

/** Owns the configuration switch for player join smoothing. */
public final class PlayerJoinSmoothing {
    private PlayerJoinSmoothing() {}

    public static boolean enabled(MinecraftServer server) {
        return enabled(TelreRenConfig.SMOOTH_PLAYER_JOINS.get(), server.isSingleplayer());
    }

    /**
     * Takes plain booleans; for example, configured true with singleplayer true gives false.
     */
    static boolean enabled(boolean configured, boolean singleplayer) {
        return configured && !singleplayer;
    }
}
