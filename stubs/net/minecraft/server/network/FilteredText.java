// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.server.network;

public record FilteredText(String raw) {
    public static FilteredText passThrough(String text) { return new FilteredText(text); }
}
