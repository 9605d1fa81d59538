// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() { return new ClientInformation("en_us"); }
}
