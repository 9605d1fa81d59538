// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public record NameAndId(UUID id, String name) {
    public NameAndId(GameProfile profile) { this(profile.id(), profile.name()); }
}
