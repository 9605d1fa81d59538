// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server;

import net.minecraft.server.players.UserNameToIdResolver;

public record Services(UserNameToIdResolver nameToIdCache) {
}
