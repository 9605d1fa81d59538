// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.gui;

public class Hud {
    public boolean hidden;

    public boolean isHidden() { return hidden; }
}
