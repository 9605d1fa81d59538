// Stand-in for Minecraft (the host can't be had here): only what TelreRen calls.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() { return buttonInfo.button(); }
}
