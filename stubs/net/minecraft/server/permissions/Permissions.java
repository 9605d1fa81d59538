// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission(2);

    private Permissions() {}
}
