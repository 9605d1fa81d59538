// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client;

public class Options {
    public String languageCode = "en_us";
    public KeyMapping[] keyMappings = new KeyMapping[0];
}
