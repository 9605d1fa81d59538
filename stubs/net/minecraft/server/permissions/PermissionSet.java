// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    static PermissionSet forLevel(int level) { return permission -> level >= permission.level(); }
}
