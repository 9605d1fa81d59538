// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.permissions;

/** A permission granted from a command permission level on (vanilla's Permission.HasCommandLevel). */
public record Permission(int level) {
}
