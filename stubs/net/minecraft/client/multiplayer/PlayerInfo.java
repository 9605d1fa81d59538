// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

public class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) { this.profile = profile; }

    public GameProfile getProfile() { return profile; }
}
